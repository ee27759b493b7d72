package app.playback;

import f2.f0_2;

import app.epg.AppSettings;

import is.xyz.mpv.MPVLib;

import u5.a_2;

/**
 * Forwards mpv property changes to the PlayerState callbacks. Only double and boolean properties
 * act, and only once mpv is initialized.
 */
public final class MpvEventObserver implements MPVLib.EventObserver {
    public final String fallbackUrl;

    public MpvEventObserver(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    @Override // is.xyz.mpv.MPVLib.EventObserver
    public final void event(int i) {
        f0_2 player = PlayerState.mpvInstance;
    }

    @Override // is.xyz.mpv.MPVLib.EventObserver
    public final void eventProperty(String property) {
        v5.g_2.l(property, "property");
    }

    @Override // is.xyz.mpv.MPVLib.EventObserver
    public final void eventProperty(String property, long value) {
        v5.g_2.l(property, "property");
    }

    @Override // is.xyz.mpv.MPVLib.EventObserver
    public final void eventProperty(String property, String value) {
        v5.g_2.l(property, "property");
        v5.g_2.l(value, "value");
    }

    @Override // is.xyz.mpv.MPVLib.EventObserver
    public final void eventProperty(String property, double value) {
        v5.g_2.l(property, "property");
        if (!PlayerState.mpvInitialized) {
            return;
        }
        // Any positive playback-time means playback has advanced, so the stall job is cancelled.
        if (v5.g_2.d(property, "playback-time") && value > 0.0d) {
            PlayerState.cancelStallJob();
            a_2 callback = PlayerState.playingCallback;
            if (callback != null) {
                callback.d();
            }
        }
    }

    @Override // is.xyz.mpv.MPVLib.EventObserver
    public final void eventProperty(String property, boolean value) {
        a_2 callback;
        v5.g_2.l(property, "property");
        if (!PlayerState.mpvInitialized) {
            return;
        }
        // A true eof-reached either reloads or fires the end callback. A true paused-for-cache
        // restarts the stall job and a false one cancels it. All other properties are ignored.
        if (!v5.g_2.d(property, "eof-reached") || !value) {
            if (!v5.g_2.d(property, "paused-for-cache")) {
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
        } else if (AppSettings.isAutoReloadEnabled()) {
            // A reload prefers the pending URL over the constructor's fallback, and no callback
            // fires in that case.
            String str = PlayerState.pendingUrl;
            if (str == null) {
                str = this.fallbackUrl;
            }
            MPVLib.INSTANCE.command(new String[]{"loadfile", str});
            return;
        } else {
            callback = PlayerState.endOfFileCallback;
            if (callback == null) {
                return;
            }
        }
        callback.d();
    }
}
