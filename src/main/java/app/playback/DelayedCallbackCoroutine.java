/*
 * Runs a hand-written two-step suspend state machine: label 0 starts the delay, label 1 resumes
 * after it, and any other label means it was resumed without being started. After the delay it
 * finds the activity through the context of PlayerState.videoView instead of holding one itself.
 */
package app.playback;

import android.content.Context;
import android.view.View;

import app.background.MainActivityTask;
import app.epg.AppSettings;

import com.brivetor.tvplayer.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.DelayKt;
import kotlinx.coroutines.JobKt;

/**
 * The stall job of PlayerState: waits the configured timeout and, unless cancelled by playback in
 * the meantime, runs the timeout task (toast and switch to the next source) on the main thread.
 * The activity is the context of PlayerState.videoView.
 */
public final class DelayedCallbackCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * 0 before the first run, 1 once the delay has been started.
     */
    public int label;

    public DelayedCallbackCoroutine(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((DelayedCallbackCoroutine) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Each launch gets a fresh instance whose label starts at 0.
        return new DelayedCallbackCoroutine(2, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        if (this.label == 0) {
            ResultKt.throwOnFailure(result);
            this.label = 1;
            // With the default of 15 seconds this waits 15 × 1000 = 15000 ms; the 1000L makes the
            // product a long.
            if (DelayKt.delay(AppSettings.timeoutSeconds() * 1000L, this) == suspended) {
                // Returning the marker suspends; delay later calls invokeSuspend again with label
                // 1.
                return suspended;
            }
        } else if (this.label == 1) {
            ResultKt.throwOnFailure(result);
        } else {
            throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        View view = PlayerState.videoView;
        // isActive catches a cancellation that arrives after the delay has resumed; without a
        // video view there is no activity to reach.
        if (JobKt.isActive(getContext()) && view != null) {
            Context context = view.getContext();
            // Only a MainActivity context runs the timeout task; any other context skips it
            // without notice.
            if (context instanceof MainActivity) {
                MainActivity activity = (MainActivity) context;
                activity.runOnUiThread(new MainActivityTask(activity, 3));
            }
        }
        return Unit.INSTANCE;
    }
}
