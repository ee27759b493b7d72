package callback;

import com.brivetor.tvplayer.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.Job;

/**
 * Callbacks of the web player's JavaScript bridge. Kind 6: the page's video plays, so the page
 * counts as loaded and the timeout job is cancelled. Kind 7: the page's video failed, so the
 * timeout job is cancelled and the next source is played (on the UI thread).
 */
public final class BridgeCallback implements Function0<Unit> {
    public final int kind;
    public final Ref.BooleanRef pageLoaded;
    public final MainActivity activity;
    public final Ref.ObjectRef<Job> timeoutJob;

    public BridgeCallback(Ref.BooleanRef pageLoaded, Ref.ObjectRef<Job> timeoutJob, int kind) {
        this.kind = kind;
        this.pageLoaded = pageLoaded;
        this.activity = null;
        this.timeoutJob = timeoutJob;
    }

    public BridgeCallback(MainActivity activity, Ref.ObjectRef<Job> timeoutJob, int kind) {
        this.kind = kind;
        this.pageLoaded = null;
        this.activity = activity;
        this.timeoutJob = timeoutJob;
    }

    @Override
    public final Unit invoke() {
        Job job = this.timeoutJob.element;
        if (job != null) {
            job.cancel(null);
        }
        if (this.kind == 6) {
            this.pageLoaded.element = true;
        } else {
            MainActivity mainActivity = this.activity;
            mainActivity.runOnUiThread(() -> MainActivity.switchToNextSource(mainActivity));
        }
        return Unit.INSTANCE;
    }
}
