/*
 * D-pad handler for rows of the category (mode 0), channel (mode 1) and grid (any other mode)
 * lists; only ACTION_DOWN events count. Up on the first row or down on the last row calls the
 * adapter's edge listener with (position, TRUE) or (position, FALSE) and consumes the key. Other
 * keys return false, so normal focus handling still applies; the grid also consumes left and
 * right.
 */
package app.channels;

import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.functions.Function2;

public final class KeyNavigationListener implements View.OnKeyListener {
    public final int mode;
    /**
     * Set at bind time; the edge checks compare this stored value, not a position read when the
     * key arrives.
     */
    public final int position;
    public final RecyclerView.Adapter owner;

    public KeyNavigationListener(int position, RecyclerView.Adapter owner, int mode) {
        this.mode = mode;
        this.position = position;
        this.owner = owner;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        int position = this.position;
        RecyclerView.Adapter owner = this.owner;
        // Stays false for key-up events, so only presses are consumed.
        boolean handled = false;
        switch (this.mode) {
            case 0:
                CategoryAdapter categoryAdapter = (CategoryAdapter) owner;
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    Function2 selectionListener = categoryAdapter.selectionListener;
                    // Top edge: only row 0 reports up.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP && position == 0) {
                        if (selectionListener != null) {
                            selectionListener.invoke(Integer.valueOf(position), Boolean.TRUE);
                        }
                    } else {
                        // With 5 categories only position 4 is the last row. In a one-row list,
                        // row 0 meets both edge conditions. An empty list gives -1, which no
                        // position matches.
                        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || position != categoryAdapter.categories.size() - 1) {
                            return handled;
                        }
                        if (selectionListener != null) {
                            selectionListener.invoke(Integer.valueOf(position), Boolean.FALSE);
                        }
                    }
                    // The key is consumed even when the listener is null, so focus does not leave
                    // the list by default.
                    handled = true;
                }
                return handled;
            case 1:
                ChannelAdapter channelAdapter = (ChannelAdapter) owner;
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    Function2 channelFocusListener = channelAdapter.channelFocusListener;
                    // Same edge rule as the category branch, applied to the channel list.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP && position == 0) {
                        if (channelFocusListener != null) {
                            channelFocusListener.invoke(Integer.valueOf(position), Boolean.TRUE);
                        }
                    } else {
                        // Any key other than down on the last channel is left to default handling.
                        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || position != channelAdapter.channels.size() - 1) {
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
                GridAdapter gridAdapter = (GridAdapter) owner;
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    Function2 selectionListener2 = gridAdapter.selectionListener;
                    // Grid top edge.
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP && position == 0) {
                        if (selectionListener2 != null) {
                            selectionListener2.invoke(Integer.valueOf(position), Boolean.TRUE);
                        }
                    } else if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || position != gridAdapter.items.size() - 1) {
                        // Left and right are consumed without notifying
                        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                            return handled;
                        }
                    } else if (selectionListener2 != null) {
                        selectionListener2.invoke(Integer.valueOf(position), Boolean.FALSE);
                    }
                    // Reached for an edge key or a left or right key; all of them are consumed.
                    handled = true;
                }
                return handled;
        }
    }
}
