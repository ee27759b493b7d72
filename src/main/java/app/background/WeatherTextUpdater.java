/*
 * Coroutine body that copies a weather string, held in a shared Ref box, into the activity's
 * weather TextView. It does no suspending work, so it completes in one step. create builds a fresh
 * copy bound to a new continuation, invoke runs that copy, and invokeSuspend performs the update.
 */
package app.background;

import android.widget.TextView;

import com.brivetor.tvplayer.MainActivity;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

public final class WeatherTextUpdater extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    /**
     * The ref is read when the body runs, not when it is built, so the latest value set into it is
     * the one shown. Its element is cast to CharSequence.
     */
    public final Ref.ObjectRef weatherText;

    public WeatherTextUpdater(MainActivity mainActivity, Ref.ObjectRef weatherRef, Continuation continuation) {
        super(2, continuation);
        this.activity = mainActivity;
        this.weatherText = weatherRef;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        WeatherTextUpdater updater = (WeatherTextUpdater) create((CoroutineScope) scope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        updater.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new WeatherTextUpdater(this.activity, this.weatherText, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows if the coroutine was resumed with a failure, before the view is touched.
        ResultKt.throwOnFailure(result);
        TextView textView = this.activity.tvWeather;
        if (textView != null) {
            textView.setText((CharSequence) this.weatherText.element);
            return Unit.INSTANCE;
        }
        Intrinsics.throwUninitializedPropertyAccessException("tvWeather");
        throw null;
    }
}
