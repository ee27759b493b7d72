package app.channels;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.background.MenuActions;

import com.brivetor.tvplayer.mybox.R;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Settings menu grid. Entries must be MenuItem objects. The click listener gets (position, item),
 * the selection listener (position, isFirstRow) at the list edges, and the delete listener
 * (position, item) on a long click.
 */
public final class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public final List items;
    public final Function2 itemClickListener;
    public final Function2 selectionListener;
    public final Function2 deleteListener;
    public int selectedPosition;

    public GridAdapter(List items, MenuActions itemClickListener, MenuActions selectionListener, MenuActions deleteListener) {
        Intrinsics.checkNotNullParameter(items, "items");
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.selectionListener = selectionListener;
        this.deleteListener = deleteListener;
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder itemViewHolder, int position) {
        GridViewHolder holder = (GridViewHolder) itemViewHolder;
        MenuItem item = (MenuItem) this.items.get(position);
        holder.titleText.setText(item.title);
        View view = holder.itemView;
        view.setSelected(position == this.selectedPosition);
        // Like the other lists, the key listener captures the position, so it is made on each bind.
        view.setOnKeyListener(new KeyNavigationListener(position, this, 2));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_grid, parent, false);
        Intrinsics.checkNotNull(view);
        return new GridViewHolder(this, view);
    }
}
