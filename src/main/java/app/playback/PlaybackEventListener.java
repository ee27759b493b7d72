package app.playback;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import kotlin.jvm.functions.Function0;

/**
 * Only state changes and errors are handled. Every other player event is ignored.
 */
public final class PlaybackEventListener implements Player.Listener {
    @Override // androidx.media3.common.Player.Listener
    public final void onPlaybackStateChanged(int state) {
        Function0 callback = null;
        // Idle and buffering restart the stall job and fire the stalled callback. Ready cancels it
        // and fires the playing callback. Other states do nothing.
        if (state == Player.STATE_IDLE || state == Player.STATE_BUFFERING) {
            PlayerState.startStallJob();
            callback = PlayerState.stalledCallback;
            // A missing callback still leaves the stall job running.
            if (callback == null) {
                return;
            }
        } else if (state == Player.STATE_READY) {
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
