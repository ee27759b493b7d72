/*
 * Focus handler shared by category rows (mode 0) and channel rows (any other mode). It acts only
 * when a row gains focus and has a valid adapter position. It then moves the adapter's stored
 * selection to that row, clears the selected flag on the previously selected visible row, and
 * marks the focused view selected. Only the category branch also calls categoryListener, so moving
 * focus through categories switches category, while channel focus only highlights.
 */
package app.channels;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final RecyclerView.ViewHolder holder;
    public final RecyclerView.Adapter owner;

    public ItemFocusListener(int mode, RecyclerView.Adapter owner, RecyclerView.ViewHolder holder) {
        this.mode = mode;
        this.holder = holder;
        this.owner = owner;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        RecyclerView.ViewHolder previousHolder;
        RecyclerView.Adapter owner = this.owner;
        RecyclerView.ViewHolder itemViewHolder = this.holder;
        switch (this.mode) {
            case 0:
                CategoryViewHolder categoryViewHolder = (CategoryViewHolder) itemViewHolder;
                CategoryAdapter categoryAdapter = (CategoryAdapter) owner;
                // Losing focus does nothing, so the selected flag stays on and the row remains
                // highlighted after focus leaves the list.
                if (hasFocus) {
                    int position = categoryViewHolder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        int selectedIndex = categoryAdapter.selectedIndex;
                        categoryAdapter.selectedIndex = position;
                        RecyclerView categoryRecyclerView = categoryAdapter.recyclerView;
                        // The old row is cleared only if its holder is currently laid out; a row
                        // off screen takes its state at its next bind.
                        if (categoryRecyclerView != null && (previousHolder = categoryRecyclerView.findViewHolderForAdapterPosition(selectedIndex)) != null) {
                            View previousView = previousHolder.itemView;
                            if (previousView != null) {
                                previousView.setSelected(false);
                            }
                        }
                        // The view here is the row that just gained focus.
                        view.setSelected(true);
                        // Fires on every focus gain, including when focus comes back to the same
                        // category.
                        categoryAdapter.categoryListener.invoke(Integer.valueOf(position));
                        break;
                    }
                }
                break;
            default:
                ChannelViewHolder channelViewHolder = (ChannelViewHolder) itemViewHolder;
                ChannelAdapter channelAdapter = (ChannelAdapter) owner;
                if (hasFocus) {
                    int position = channelViewHolder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        int selectedPosition = channelAdapter.selectedPosition;
                        channelAdapter.selectedPosition = position;
                        RecyclerView channelRecyclerView = channelAdapter.recyclerView;
                        // -1 means no channel was selected, so there is no old row to clear.
                        if (channelRecyclerView != null && selectedPosition != -1 && (previousHolder = channelRecyclerView.findViewHolderForAdapterPosition(selectedPosition)) != null) {
                            View previousView = previousHolder.itemView;
                            if (previousView != null) {
                                previousView.setSelected(false);
                            }
                        }
                        view.setSelected(true);
                        break;
                    }
                }
                break;
        }
    }
}
