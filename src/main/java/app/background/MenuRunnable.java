/*
 * Runs a deferred step on MainActivity, such as a task posted to a handler. kind 0 hides the menu
 * overlay, and any other kind calls the activity's runDelayedAction.
 */
package app.background;

import android.view.View;

import com.brivetor.tvplayer.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class MenuRunnable implements Runnable {
    /**
     * Checked on each run; any value other than 0 leads to runDelayedAction.
     */
    public final int kind;
    public final MainActivity activity;

    public MenuRunnable(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.kind) {
            case 0:
                View view = mainActivity.menuOverlay;
                if (view != null) {
                    // An unbound overlay raises an error naming the property.
                    view.setVisibility(View.GONE);
                    break;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("menuOverlay");
                    throw null;
                }
            default:
                mainActivity.runDelayedAction();
                break;
        }
    }
}
