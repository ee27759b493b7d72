package app.playback;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import f2.f0_2;

import u5.a_2;

/**
 * JavascriptInterface methods run on a WebView background thread, so the iframe load is posted
 * back to the WebView.
 */
public final class WebVideoBridge {
    public final a_2 onErrorCallback;
    public final a_2 onPlayingCallback;
    public boolean iframeLoaded;
    public final WebView webView;

    public WebVideoBridge(WebView webView, w.m_2 onPlayingCallback, w.m_2 onErrorCallback) {
        this.webView = webView;
        this.onPlayingCallback = onPlayingCallback;
        this.onErrorCallback = onErrorCallback;
    }

    @JavascriptInterface
    public final void loadIframeUrl(String url, String referer) {
        v5.g_2.l(url, "url");
        v5.g_2.l(referer, "referer");
        // Only the first call loads an iframe. Later calls are ignored, even with a different url.
        if (this.iframeLoaded) {
            return;
        }
        this.iframeLoaded = true;
        androidx.emoji2.text.k_2 task = new androidx.emoji2.text.k_2(referer, this, url, 8);
        this.webView.post(task);
    }

    @JavascriptInterface
    public final void onVideoError() {
        a_2 callback = this.onErrorCallback;
        if (callback != null) {
            callback.d();
        }
        f0_2 player = PlayerState.mpvInstance;
        // An error also fires the shared end-of-file callback after the bridge's own callback.
        a_2 endCallback = PlayerState.endOfFileCallback;
        if (endCallback != null) {
            endCallback.d();
        }
    }

    @JavascriptInterface
    public final void onVideoPlaying() {
        a_2 callback = this.onPlayingCallback;
        if (callback != null) {
            callback.d();
        }
        // Reported playback cancels any pending stall job.
        PlayerState.cancelStallJob();
    }
}
