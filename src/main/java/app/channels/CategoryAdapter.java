/*
 * Shows category names in a RecyclerView and keeps one selected index, which it marks with
 * View.setSelected instead of rebinding rows. CategoryViewHolder attaches mode 0 click and focus
 * listeners. onBindViewHolder attaches a mode 0 KeyNavigationListener. Those listeners move
 * selectedIndex and report positions through categoryListener and selectionListener. The
 * RecyclerView reference is kept only between attach and detach, so setSelectedPosition can
 * restyle rows that are on screen.
 */
package app.channels;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.background.MenuActions;
import app.background.SelectionCallback;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import com.brivetor.tvplayer.mybox.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public final class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each entry is cast to CharSequence in onBindViewHolder, so every element must be one.
     */
    public final List categories;
    public final Function1 categoryListener;
    /**
     * Called by KeyNavigationListener with (position, TRUE) for up on the first row and (position,
     * FALSE) for down on the last row; it may be null, and that code checks for it.
     */
    public final Function2 selectionListener;
    /**
     * Starts at 0, so the first row is marked selected on its first bind.
     */
    public int selectedIndex;
    public RecyclerView recyclerView;

    public CategoryAdapter(ArrayList categories, SelectionCallback categoryListener, MenuActions selectionListener) {
        Intrinsics.checkNotNullParameter(categories, "categories");
        this.categories = categories;
        this.categoryListener = categoryListener;
        this.selectionListener = selectionListener;
    }

    @Override
    public final int getItemCount() {
        return this.categories.size();
    }

    @Override
    public final void onAttachedToRecyclerView(RecyclerView recyclerView) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        this.recyclerView = recyclerView;
    }

    @Override
    public final void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        this.recyclerView = null;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder itemViewHolder, int position) {
        CategoryViewHolder holder = (CategoryViewHolder) itemViewHolder;
        CharSequence categoryName = (CharSequence) this.categories.get(position);
        TextView textView = holder.categoryName;
        textView.setText(categoryName);
        // Recycled holders carry the old row's state, so every bind sets the selected flag again.
        boolean selected = position == this.selectedIndex;
        View view = holder.itemView;
        view.setSelected(selected);
        // The listener keeps the position of this bind, and the edge checks compare against that
        // value.
        view.setOnKeyListener(new KeyNavigationListener(position, this, 0));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View category = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_category, parent, false);
        Intrinsics.checkNotNull(category);
        return new CategoryViewHolder(this, category);
    }

    /**
     * Moves the selection and flips the selected flag on the old and new rows directly. A row that
     * is not laid out has no holder, so it picks up the state at its next bind. For example, going
     * from 2 to 5 clears row 2 and marks row 5. Passing -1 clears the old row and marks no row.
     */
    public final void setSelectedPosition(int selectedPosition) {
        int previousIndex = this.selectedIndex;
        this.selectedIndex = selectedPosition;
        RecyclerView recyclerView = this.recyclerView;
        if (recyclerView != null) {
            View view = null;
            RecyclerView.ViewHolder previousHolder = recyclerView.findViewHolderForAdapterPosition(previousIndex);
            View previousView = previousHolder != null ? previousHolder.itemView : null;
            if (previousView != null) {
                previousView.setSelected(false);
            }
            int currentIndex = this.selectedIndex;
            if (currentIndex != -1) {
                RecyclerView.ViewHolder currentHolder = recyclerView.findViewHolderForAdapterPosition(currentIndex);
                if (currentHolder != null) {
                    view = currentHolder.itemView;
                }
                if (view != null) {
                    view.setSelected(true);
                }
            }
        }
    }
}
