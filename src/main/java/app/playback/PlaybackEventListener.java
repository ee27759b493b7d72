package app.playback;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import kotlin.jvm.functions.Function0;

/**
 * Only state changes in c and errors in n are handled. Every other player event is ignored.
 */
public final class PlaybackEventListener implements Player.Listener {
    @Override // androidx.media3.common.Player.Listener
    public final void onPlaybackStateChanged(int i) {
        Function0 callback = null;
        // States 1 and 2 restart the stall job and fire the stalled callback. State 3 cancels it
        // and fires the playing callback. Other values do nothing.
        if (i == 1 || i == 2) {
            PlayerState.startStallJob();
            callback = PlayerState.stalledCallback;
            // A missing callback still leaves the stall job running.
            if (callback == null) {
                return;
            }
        } else if (i == 3) {
            PlayerState.cancelStallJob();
            callback = PlayerState.playingCallback;
            if (callback == null) {
                return;
            }
        } else {
            return;
        }
        callback.invoke();
    }

    /**
     * Any error delivered here is treated as end of file. The error itself is not inspected.
     */
    @Override // androidx.media3.common.Player.Listener
    public final void onPlayerError(PlaybackException error) {
        Function0 callback = PlayerState.endOfFileCallback;
        if (callback != null) {
            callback.invoke();
        }
    }
}
