/*
 * Holds process-wide playback state shared by the ExoPlayer and mpv paths. This covers the active
 * player and view, current and pending URLs, the callbacks that listeners invoke, and two
 * coroutine jobs on the main dispatcher. startStallJob and cancelStallJob keep at most one stall
 * job alive. release tears everything down and clears the fields for a later setup.
 */
package app.playback;

import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;

import is.xyz.mpv.MPVLib;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

public abstract class PlayerState {
    public static ExoPlayer exoPlayer;
    public static View videoView;
    public static boolean mpvInitialized;
    public static boolean playerActive;
    public static String currentUrl = "";
    public static String pendingUrl;
    /**
     * Guards mpv teardown and the mpvInitialized flag in release.
     */
    public static final Object lock = new Object();
    public static boolean lastDrmActive;
    public static String lastProxyUrl = "";

    public static Function0<Unit> stalledCallback;
    public static Function0<Unit> playingCallback;
    public static Function0<Unit> endOfFileCallback;

    public static Job stallJob;
    public static Job resetJob;

    /**
     * Each pair of hex digits becomes one byte, high digit first, so "0aff" yields {0x0a, (byte)
     * 0xff}. An odd-length string throws when the last digit's partner is read.
     */
    public static byte[] hexToBytes(String hex) {
        int length = hex.length();
        byte[] result = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int id = i / 2;
            int high = Character.digit(hex.charAt(i), 16) << 4;
            int low = Character.digit(hex.charAt(i + 1), 16);
            result[id] = (byte) (high + low);
        }
        return result;
    }

    /**
     * Synchronized on the class, the same monitor startStallJob uses, so a cancel and a start
     * cannot interleave.
     */
    public static synchronized void cancelStallJob() {
        Job job = stallJob;
        if (job != null) {
            job.cancel(null);
        }
        stallJob = null;
    }

    public static void release() {
        cancelStallJob();
        Job job = resetJob;
        if (job != null) {
            job.cancel(null);
        }
        resetJob = null;

        ExoPlayer player = exoPlayer;
        if (player != null) {
            player.release();
        }
        exoPlayer = null;
        playerActive = false;

        synchronized (lock) {
            if (mpvInitialized) {
                try {
                    // Video output is switched off before the surface is detached and mpv
                    // destroyed. The flag is cleared even if any of these calls throws.
                    MPVLib.INSTANCE.setPropertyString("vo", "null");
                    MPVLib.INSTANCE.detachSurface();
                    MPVLib.INSTANCE.destroy();
                } catch (Exception ignored) {
                }
                mpvInitialized = false;
            }
        }
        videoView = null;
    }

    public static void startResetJob() {
        Job job = resetJob;
        if (job != null) {
            job.cancel(null);
        }
        // Any earlier reset job is cancelled first, so only the newest one runs.
        resetJob = BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new PlaybackPollCoroutine(2, null));
    }

    public static synchronized void startStallJob() {
        Job job = stallJob;
        if (job != null) {
            job.cancel(null);
        }
        stallJob = BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getMain()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new DelayedCallbackCoroutine(2, null));
    }
}
