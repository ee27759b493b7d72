/*
 * Keeps at most one page-supplied full-screen view in the activity's player container at a time,
 * together with the callback that tells the WebView when that view is gone. onShowCustomView
 * clears any earlier view through onHideCustomView before storing and adding the new one.
 * onHideCustomView empties both fields again, so customView and customViewCallback are the only
 * state the two methods share.
 */
package app.background;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.brivetor.tvplayer.MainActivity;

/**
 * The web player's chrome client: no grey poster before the video starts, and a page's
 * full-screen video view is shown over the player container.
 */
public final class PlayerWebChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public final WebView webView;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;

    public PlayerWebChromeClient(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // A newly created ARGB_8888 bitmap has all pixels zero, so this poster is a single
        // transparent pixel.
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // Clearing first means a second full-screen request does not stack its view on one whose
        // callback was never told it was hidden.
        onHideCustomView();
        this.customView = view;
        this.customViewCallback = callback;
        this.activity.playerContainer.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onHideCustomView() {
        View view = this.customView;
        if (view != null) {
            this.activity.playerContainer.removeView(view);
            this.customView = null;
        }
        WebChromeClient.CustomViewCallback callback = this.customViewCallback;
        if (callback != null) {
            // The field is emptied before the callback runs, so a nested onHideCustomView call
            // from the WebView finds it null and does not notify twice.
            this.customViewCallback = null;
            callback.onCustomViewHidden();
        }
    }
}
