/*
 * Bridges page script in a WebView to the native side. Script can load an iframe URL once with a
 * Referer header, and can report video playing or failing to the bridge's callbacks and
 * PlayerState.
 */
package app.playback;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import callback.BridgeCallback;

import java.util.Collections;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class WebVideoBridge {
    public final Function0 onErrorCallback;
    public final Function0 onPlayingCallback;
    public boolean iframeLoaded;
    public final WebView webView;

    public WebVideoBridge(WebView webView, BridgeCallback onPlayingCallback, BridgeCallback onErrorCallback) {
        this.webView = webView;
        this.onPlayingCallback = onPlayingCallback;
        this.onErrorCallback = onErrorCallback;
    }

    @JavascriptInterface
    public final void loadIframeUrl(String url, String referer) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(referer, "referer");
        // Only the first call loads; later calls are ignored for the life of this bridge.
        if (this.iframeLoaded) {
            return;
        }
        this.iframeLoaded = true;
        // Posted to the WebView's thread because JavaScript interface methods are called on a
        // background thread.
        Runnable task = () -> this.webView.loadUrl(url, Collections.singletonMap("Referer", referer));
        this.webView.post(task);
    }

    @JavascriptInterface
    public final void onVideoError() {
        Function0 callback = this.onErrorCallback;
        if (callback != null) {
            callback.invoke();
        }
        // An error fires both this bridge's callback and the global end-of-file callback.
        Function0 endCallback = PlayerState.endOfFileCallback;
        if (endCallback != null) {
            endCallback.invoke();
        }
    }

    @JavascriptInterface
    public final void onVideoPlaying() {
        Function0 callback = this.onPlayingCallback;
        if (callback != null) {
            callback.invoke();
        }
        // Playing cancels the stall job without firing PlayerState's playing callback.
        PlayerState.cancelStallJob();
    }
}
