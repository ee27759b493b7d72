package app.channels;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import recycler.ItemAdapter;
import recycler.ItemViewHolder;

import runtime.RuntimeSupport;

/**
 * Focus handler: mode 0 is category, every other mode is channel. Only gaining focus with a known
 * position does anything; losing focus leaves the selection as it is.
 */
public final class ItemFocusListener implements View.OnFocusChangeListener {
    public final int mode;
    public final ItemViewHolder holder;
    public final ItemAdapter owner;

    public ItemFocusListener(int mode, ItemAdapter owner, ItemViewHolder holder) {
        this.mode = mode;
        this.holder = holder;
        this.owner = owner;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        ItemViewHolder previousHolder;
        ItemAdapter owner = this.owner;
        ItemViewHolder itemViewHolder = this.holder;
        switch (this.mode) {
            case 0:
                CategoryViewHolder categoryViewHolder = (CategoryViewHolder) itemViewHolder;
                CategoryAdapter categoryAdapter = (CategoryAdapter) owner;
                RuntimeSupport.checkParameterNotNull(categoryViewHolder, "this$0");
                RuntimeSupport.checkParameterNotNull(categoryAdapter, "this$1");
                if (hasFocus) {
                    int position = categoryViewHolder.getAdapterPosition();
                    if (position != -1) {
                        int selectedIndex = categoryAdapter.selectedIndex;
                        // Focus moves the selection. The previously selected row, if a holder
                        // comes back for it, is deselected, and then the focused view is selected.
                        categoryAdapter.selectedIndex = position;
                        RecyclerView categoryRecyclerView = categoryAdapter.recyclerView;
                        if (categoryRecyclerView != null && (previousHolder = categoryRecyclerView.E(selectedIndex)) != null) {
                            View previousView = previousHolder.itemView;
                            if (previousView != null) {
                                previousView.setSelected(false);
                            }
                        }
                        view.setSelected(true);
                        // Unlike the channel branch, the category listener is told on every focus
                        // gain, so moving focus alone switches category.
                        categoryAdapter.categoryListener.invoke(Integer.valueOf(position));
                        break;
                    }
                }
                break;
            default:
                ChannelViewHolder channelViewHolder = (ChannelViewHolder) itemViewHolder;
                ChannelAdapter channelAdapter = (ChannelAdapter) owner;
                int defaultIndex = ChannelViewHolder.DEFAULT_INDEX;
                RuntimeSupport.checkParameterNotNull(channelViewHolder, "this$0");
                RuntimeSupport.checkParameterNotNull(channelAdapter, "this$1");
                if (hasFocus) {
                    int position = channelViewHolder.getAdapterPosition();
                    if (position != -1) {
                        int selectedPosition = channelAdapter.selectedPosition;
                        channelAdapter.selectedPosition = position;
                        RecyclerView channelRecyclerView = channelAdapter.recyclerView;
                        // -1 means nothing is selected yet, either at the start or after
                        // setChannels, so there is no row to clear.
                        if (channelRecyclerView != null && selectedPosition != -1 && (previousHolder = channelRecyclerView.E(selectedPosition)) != null) {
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
