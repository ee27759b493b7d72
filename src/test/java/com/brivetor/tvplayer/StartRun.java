/*
 * Runs the whole app once under Robolectric so a person can inspect it. Session.configure points
 * the app at stubs/sample served by Host, then the keys from a system property are pressed. After
 * each step, show prints the screen text, the latest toast and the last file handed to MPVLib. In
 * native graphics mode each step also writes a PNG under target/start.
 */
package com.brivetor.tvplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import is.xyz.mpv.MPVLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * ./start [KEY ...]: the host's part under Robolectric. Serves stubs/sample/, points the settings at it, launches
 * the app as Android would, sends each key and prints the screen after the launch and after each key.
 * Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    @Test
    public void start() throws Exception {
        // Sends the app's log output to the console next to the printed screens.
        ShadowLog.stream = System.out;
        Host host = new Host(new File("stubs/sample"));
        Context app = RuntimeEnvironment.getApplication();
        // The start.pool property sets the proxy pool and is empty by default.
        Session.configure(app, host.base, System.getProperty("start.pool", ""));
        Activity activity = Host.launch();
        Host.settle(1500);
        show(activity, "launch", 0);
        String keys = System.getProperty("start.keys", "").trim();
        int n = 0;
        // Splitting an empty string would yield one empty key, hence the check; keys may be
        // separated by spaces or commas, e.g. "dpad_left dpad_center" presses KEYCODE_DPAD_LEFT,
        // then KEYCODE_DPAD_CENTER.
        for (String key : keys.isEmpty() ? new String[0] : keys.split("[ ,]+")) {
            Host.press(activity, KeyEvent.keyCodeFromString("KEYCODE_" + key.toUpperCase()));
            Host.settle(700);
            // Runs Host.createSurfaces over the decor view after each key, then settles again
            // before printing.
            Host.createSurfaces(activity.getWindow().getDecorView());
            Host.settle(300);
            show(activity, key, ++n);
        }
        // start.hold is in seconds, e.g. 30 keeps the app running for 30 000 ms before one last
        // screen.
        long hold = Long.getLong("start.hold", 0L);
        if (hold > 0) {
            System.out.println("== holding " + hold + " s: the app runs on, its web page answers on port 8080 once started ==");
            Host.settle(hold * 1000);
            show(activity, "hold", ++n);
        }
        System.out.println("== requests to the sample server ==");
        for (String r : host.requests) System.out.println(r);
        // The request log is printed before the server stops.
        host.stop();
    }

    private static void show(Activity activity, String step, int n) {
        System.out.println("== screen after " + step + " ==");
        System.out.print(Host.screen(activity));
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null) System.out.println("[last toast] " + toast);
        if (MPVLib.INSTANCE.lastLoadedFile != null) System.out.println("[mpv stand-in] loadfile " + MPVLib.INSTANCE.lastLoadedFile);
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) return;
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects zero sizes, so a view that was never laid out still gets a
        // 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Files are numbered by step, e.g. 0-launch.png, then 1- plus the first key's text plus
        // .png.
        File png = new File("target/start/" + n + "-" + step + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("[screenshot] " + png);
        } catch (Exception e) {
            System.out.println("[screenshot failed] " + e);
        }
    }
}
