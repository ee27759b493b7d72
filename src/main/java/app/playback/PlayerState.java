package app.playback;

import android.view.View;

import d6.c0_2;
import d6.g1_2;
import d6.z0_2;

import f2.f0_2;

import is.xyz.mpv.MPVLib;

import u5.a_2;

/**
 * Static player state shared by the listeners and bridges. Only the mpv teardown in release()
 * holds the lock.
 */
public abstract class PlayerState {
    public static f0_2 mpvInstance;
    public static View videoView;
    public static boolean mpvInitialized;
    public static boolean playerActive;
    public static String currentUrl = "";
    public static String pendingUrl;
    public static final Object lock = new Object();

    public static a_2 stalledCallback;
    public static a_2 playingCallback;
    public static a_2 endOfFileCallback;

    public static g1_2 stallJob;
    public static g1_2 resetJob;

    /**
     * Each pair of hex digits becomes one byte, so "0aFF" gives {10, -1}. An odd-length string
     * throws at the final charAt.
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

    public static void cancelStallJob() {
        z0_2 job = stallJob;
        if (job != null) {
            job.a(null);
        }
        stallJob = null;
    }

    /**
     * Order: both jobs are cancelled, then the player is released, then the native mpv instance is
     * destroyed.
     */
    public static void release() {
        cancelStallJob();
        z0_2 job = resetJob;
        if (job != null) {
            job.a(null);
        }
        resetJob = null;

        f0_2 player = mpvInstance;
        if (player != null) {
            player.J();
        }
        mpvInstance = null;
        playerActive = false;

        // The lock and flag ensure mpv is destroyed at most once. mpv errors are swallowed and
        // mpvInitialized is cleared regardless.
        synchronized (lock) {
            if (mpvInitialized) {
                try {
                    // Video output is set to null and the surface detached before destroy.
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
        z0_2 job = resetJob;
        if (job != null) {
            job.a(null);
        }
        j6.d dispatcher = c0_2.a;

        resetJob = v5.g_2.D(v5.g_2.a(i6.o_2.a), null, 0, new PlaybackPollCoroutine(2, null), 3);
    }

    /**
     * Any earlier stall job is cancelled first, so at most one is pending.
     */
    public static void startStallJob() {
        z0_2 job = stallJob;
        if (job != null) {
            job.a(null);
        }
        j6.d dispatcher = c0_2.a;

        stallJob = v5.g_2.D(v5.g_2.a(i6.o_2.a), null, 0, new DelayedCallbackCoroutine(2, null), 3);
    }
}
