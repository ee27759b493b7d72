package app.background;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Callbacks that need no activity. stalled only logs: the stall job of PlayerState does the
 * switching when buffering lasts too long.
 */
public final class DefaultPlayerCallbacks {
    public static final Function0<Unit> stalled = () -> {
        Log.d("Player", "buffering");
        return Unit.INSTANCE;
    };

    private DefaultPlayerCallbacks() {
    }
}
