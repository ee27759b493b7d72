package app.background;

import android.util.Log;

/**
 * Runs when the WebView proxy override has been set or cleared.
 */
public final class ProxyChangeListener implements Runnable {
    @Override
    public final void run() {
        Log.d("PlaybackLoader", "WebView proxy override changed");
    }
}
