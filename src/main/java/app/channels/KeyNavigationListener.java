package app.channels;

import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.functions.Function2;

/**
 * One key listener shared by three adapters. mode picks the adapter: 0 is category, 1 is channel,
 * anything else is grid. The owner is cast to match, so mode and owner must agree.
 */
public final class KeyNavigationListener implements View.OnKeyListener {
    public final int mode;
    public final int position;
    public final RecyclerView.Adapter owner;

    /**
     * position is fixed at construction, so the adapters create a new listener on every bind.
     */
    public KeyNavigationListener(int position, RecyclerView.Adapter owner, int mode) {
        this.mode = mode;
        this.position = position;
        this.owner = owner;
    }

    // Key codes: 19 = up, 20 = down, 21 = left, 22 = right; action 0 = key down
    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        int position = this.position;
        RecyclerView.Adapter owner = this.owner;
        boolean handled = false;
        switch (this.mode) {
            case 0:
                CategoryAdapter categoryAdapter = (CategoryAdapter) owner;
                // Only key-down is handled; key-up events are never consumed.
                if (keyEvent.getAction() == 0) {
                    Function2 selectionListener = categoryAdapter.selectionListener;
                    // Up on the first row reports (position, true) and down on the last row
                    // reports (position, false). Both keys are consumed even with no listener set,
                    // so the framework does not move focus for them.
                    if (keyCode == 19 && position == 0) {
                        if (selectionListener != null) {
                            selectionListener.invoke(Integer.valueOf(position), Boolean.TRUE);
                        }
                    } else {
                        // For an empty list size - 1 is -1, which no bound position matches.
                        if (keyCode != 20 || position != categoryAdapter.categories.size() - 1) {
                            return handled;
                        }
                        if (selectionListener != null) {
                            selectionListener.invoke(Integer.valueOf(position), Boolean.FALSE);
                        }
                    }
                    handled = true;
                }
                return handled;
            case 1:
                ChannelAdapter channelAdapter = (ChannelAdapter) owner;
                if (keyEvent.getAction() == 0) {
                    Function2 channelFocusListener = channelAdapter.channelFocusListener;
                    if (keyCode == 19 && position == 0) {
                        if (channelFocusListener != null) {
                            channelFocusListener.invoke(Integer.valueOf(position), Boolean.TRUE);
                        }
                    } else {
                        if (keyCode != 20 || position != channelAdapter.channels.size() - 1) {
                            return handled;
                        }
                        if (channelFocusListener != null) {
                            channelFocusListener.invoke(Integer.valueOf(position), Boolean.FALSE);
                        }
                    }
                    handled = true;
                }
                return handled;
            default:
                // Grid also consumes every left and right key-down, so focus does not move
                // sideways from the current item.
                GridAdapter gridAdapter = (GridAdapter) owner;
                if (keyEvent.getAction() == 0) {
                    Function2 selectionListener2 = gridAdapter.selectionListener;
                    if (keyCode == 19 && position == 0) {
                        if (selectionListener2 != null) {
                            selectionListener2.invoke(Integer.valueOf(position), Boolean.TRUE);
                        }
                    } else if (keyCode != 20 || position != gridAdapter.items.size() - 1) {
                        // Left and right are consumed without notifying
                        if (keyCode != 21 && keyCode != 22) {
                            return handled;
                        }
                    } else if (selectionListener2 != null) {
                        selectionListener2.invoke(Integer.valueOf(position), Boolean.FALSE);
                    }
                    handled = true;
                }
                return handled;
        }
    }
}
