/*
 * Reacts to mpv property changes by driving the stall timer and shared callbacks in PlayerState.
 * Only double and boolean properties are acted on, and only while PlayerState reports mpv as
 * initialized. A positive playback time or leaving the cache pause counts as playing, and entering
 * the cache pause counts as stalled. End of file either reloads a URL or reports the end.
 */
package app.playback;

import app.epg.AppSettings;

import is.xyz.mpv.MPVLib;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class MpvEventObserver implements MPVLib.EventObserver {
    /**
     * Reloaded at end of file when auto reconnect is on and PlayerState has no pending URL.
     */
    public final String fallbackUrl;

    public MpvEventObserver(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    @Override // is.xyz.mpv.MPVLib.EventObserver
    public final void event(int eventId) {
    }

    @Override // is.xyz.mpv.MPVLib.EventObserver
    public final void eventProperty(String property) {
        Intrinsics.checkNotNullParameter(property, "property");
    }

    @Override // is.xyz.mpv.MPVLib.EventObserver
    public final void eventProperty(String property, long value) {
        Intrinsics.checkNotNullParameter(property, "property");
    }

    @Override // is.xyz.mpv.MPVLib.EventObserver
    public final void eventProperty(String property, String value) {
        Intrinsics.checkNotNullParameter(property, "property");
        Intrinsics.checkNotNullParameter(value, "value");
    }

    @Override // is.xyz.mpv.MPVLib.EventObserver
    public final void eventProperty(String property, double value) {
        Intrinsics.checkNotNullParameter(property, "property");
        // Events arriving before initialization or after release are dropped.
        if (!PlayerState.mpvInitialized) {
            return;
        }
        // A time of 0.0 is not treated as playing; any positive time cancels the stall timer.
        if (Intrinsics.areEqual(property, "playback-time") && value > 0.0d) {
            PlayerState.cancelStallJob();
            Function0 callback = PlayerState.playingCallback;
            if (callback != null) {
                callback.invoke();
            }
        }
    }

    @Override // is.xyz.mpv.MPVLib.EventObserver
    public final void eventProperty(String property, boolean value) {
        Function0 callback;
        Intrinsics.checkNotNullParameter(property, "property");
        if (!PlayerState.mpvInitialized) {
            return;
        }
        // Only a true eof-reached takes the end-of-file branches. Any other property except
        // paused-for-cache is ignored.
        if (!Intrinsics.areEqual(property, "eof-reached") || !value) {
            if (!Intrinsics.areEqual(property, "paused-for-cache")) {
                return;
            }
            if (value) {
                PlayerState.startStallJob();
                callback = PlayerState.stalledCallback;
                if (callback == null) {
                    return;
                }
            } else {
                PlayerState.cancelStallJob();
                callback = PlayerState.playingCallback;
                if (callback == null) {
                    return;
                }
            }
        } else if (AppSettings.isAutoReconnect()) {
            String url = PlayerState.pendingUrl;
            if (url == null) {
                url = this.fallbackUrl;
            }
            MPVLib.INSTANCE.command(new String[]{"loadfile", url});
            return;
        } else {
            callback = PlayerState.endOfFileCallback;
            if (callback == null) {
                return;
            }
        }
        callback.invoke();
    }
}
