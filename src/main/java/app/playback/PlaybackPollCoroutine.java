/*
 * Runs a hand-written suspend state machine in which label 0 means not yet started and label 1
 * means resumed after a one-second delay. Each resume updates PlayerState.playerActive and
 * suspends again, so the loop never returns normally and ends only through cancellation.
 */
package app.playback;

import androidx.media3.exoplayer.ExoPlayer;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.DelayKt;

/**
 * The reset job of PlayerState: once a second it refreshes PlayerState.playerActive from the
 * player (ExoPlayer playing, or mpv initialized). It runs until PlayerState cancels it.
 */
public final class PlaybackPollCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public int label;

    public PlaybackPollCoroutine(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((PlaybackPollCoroutine) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new PlaybackPollCoroutine(2, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();
        if (this.label != 0 && this.label != 1) {
            throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
        // A cancelled delay resumes with a failure result, which is rethrown here and ends the
        // loop.
        ResultKt.throwOnFailure(result);
        while (true) {
            // The first pass, still at label 0, skips the update, so the first refresh comes one
            // second after launch.
            if (this.label == 1) {
                ExoPlayer player = PlayerState.exoPlayer;
                // Either backend is enough: a paused ExoPlayer with mpv initialized still counts
                // as active.
                PlayerState.playerActive = (player != null && player.isPlaying()) || PlayerState.mpvInitialized;
            }
            this.label = 1;
            // If delay returns without suspending, the loop repeats at once with label 1.
            if (DelayKt.delay(1000L, this) == suspended) {
                return suspended;
            }
        }
    }
}
