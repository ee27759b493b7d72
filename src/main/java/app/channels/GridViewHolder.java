package app.channels;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivetor.tvplayer.mybox.R;

import kotlin.jvm.internal.Intrinsics;

public final class GridViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleText;

    /**
     * The layout must contain tv_menu_title. Mode 2 routes clicks to the grid branch; a long click
     * offers the entry to the delete listener.
     */
    public GridViewHolder(GridAdapter gridAdapter, View view) {
        super(view);
        View titleView = view.findViewById(R.id.tv_menu_title);
        Intrinsics.checkNotNullExpressionValue(titleView, "findViewById(...)");
        this.titleText = (TextView) titleView;
        view.setOnClickListener(new ItemClickListener(2, gridAdapter, this));
        view.setOnLongClickListener(v -> {
            int position = getAdapterPosition();
            // Long clicks without a known position, or with no delete listener, are not consumed.
            if (position == RecyclerView.NO_POSITION || gridAdapter.deleteListener == null) {
                return false;
            }
            gridAdapter.deleteListener.invoke(Integer.valueOf(position), gridAdapter.items.get(position));
            return true;
        });
    }
}
