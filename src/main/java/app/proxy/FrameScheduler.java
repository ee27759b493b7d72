/*
 * Runs a Runnable on the calling thread's Choreographer at its next frame.
 */
package app.proxy;

import android.view.Choreographer;

import frame.FrameCallback;

public abstract class FrameScheduler {
    public static void postFrame(Runnable runnable) {
        Choreographer.getInstance().postFrameCallback(new FrameCallback(runnable, 1));
    }
}
