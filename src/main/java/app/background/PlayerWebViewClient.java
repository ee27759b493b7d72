/*
 * Reports back through Ref holders shared with the code that built this client. onPageFinished
 * sets pageLoaded and cancels whatever job timeoutJob holds at that moment.
 */
package app.background;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.Job;

/**
 * Marks the web player's page as loaded when it finishes and cancels its timeout job.
 */
public final class PlayerWebViewClient extends WebViewClient {
    public final Ref.BooleanRef pageLoaded;
    public final Ref.ObjectRef<Job> timeoutJob;

    public PlayerWebViewClient(Ref.BooleanRef pageLoaded, Ref.ObjectRef<Job> timeoutJob) {
        this.pageLoaded = pageLoaded;
        this.timeoutJob = timeoutJob;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        this.pageLoaded.element = true;
        Job job = this.timeoutJob.element;
        // The holder is still empty if the page finishes before a timeout job has been stored in
        // it.
        if (job != null) {
            job.cancel(null);
        }
    }
}
