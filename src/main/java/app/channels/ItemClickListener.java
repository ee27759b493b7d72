/*
 * Click handler shared by three adapters; mode 0 is categories, 1 is channels, and any other value
 * is grid items. Each branch casts the holder and owner to its own types and reads the holder's
 * current adapter position. It drops the click when that position is NO_POSITION.
 */
package app.channels;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemClickListener implements View.OnClickListener {
    public final int mode;
    public final RecyclerView.ViewHolder holder;
    public final RecyclerView.Adapter owner;

    public ItemClickListener(int mode, RecyclerView.Adapter owner, RecyclerView.ViewHolder holder) {
        this.mode = mode;
        this.holder = holder;
        this.owner = owner;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        RecyclerView.Adapter owner = this.owner;
        RecyclerView.ViewHolder itemViewHolder = this.holder;
        switch (this.mode) {
            case 0:
                CategoryViewHolder categoryViewHolder = (CategoryViewHolder) itemViewHolder;
                CategoryAdapter categoryAdapter = (CategoryAdapter) owner;
                int categoryPosition = categoryViewHolder.getAdapterPosition();
                // NO_POSITION means the holder has no adapter position yet, for example while an
                // update is pending. Such clicks are dropped.
                if (categoryPosition != RecyclerView.NO_POSITION) {
                    // Marks the row selected before notifying, so the highlight is already set
                    // when categoryListener runs.
                    categoryAdapter.setSelectedPosition(categoryPosition);
                    categoryAdapter.categoryListener.invoke(Integer.valueOf(categoryPosition));
                    break;
                }
                break;
            case 1:
                ChannelViewHolder channelViewHolder = (ChannelViewHolder) itemViewHolder;
                ChannelAdapter channelAdapter = (ChannelAdapter) owner;
                int channelPosition = channelViewHolder.getAdapterPosition();
                if (channelPosition != RecyclerView.NO_POSITION) {
                    // Passes the Channel object and its position. The channel selection is not
                    // changed here; ItemFocusListener and setSelectedPosition handle that.
                    Object channel = channelAdapter.channels.get(channelPosition);
                    channelAdapter.channelClickListener.invoke(channel, Integer.valueOf(channelPosition));
                    break;
                }
                break;
            default:
                GridViewHolder gridViewHolder = (GridViewHolder) itemViewHolder;
                GridAdapter gridAdapter = (GridAdapter) owner;
                int gridPosition = gridViewHolder.getAdapterPosition();
                if (gridPosition != RecyclerView.NO_POSITION) {
                    // The previous position is kept so both the old and new rows are rebound.
                    // Clicking the selected row again notifies the same item twice.
                    int previousPosition = gridAdapter.selectedPosition;
                    gridAdapter.selectedPosition = gridPosition;
                    gridAdapter.notifyItemChanged(previousPosition);
                    gridAdapter.notifyItemChanged(gridAdapter.selectedPosition);
                    // The grid listener gets (position, item), while the channel listener gets
                    // (item, position).
                    gridAdapter.itemClickListener.invoke(Integer.valueOf(gridPosition), gridAdapter.items.get(gridPosition));
                    break;
                }
                break;
        }
    }
}
