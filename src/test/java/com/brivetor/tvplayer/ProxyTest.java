/*
 * Drives the app's proxy handling under Robolectric. The first test saves a pool URL and launches
 * MainActivity. It then follows the proxy process through ProcessHolder.process and the threads
 * running MihomoTask.run: the config is written and logged, the process restarts after it exits,
 * only one loop remains after a second MihomoTask starts, and the loop ends after an interrupt.
 * The second test has no pool. It checks that the channel URLs of proxied categories are rewritten
 * to the local SOCKS port, that other categories keep theirs, and that no process starts.
 */
package com.brivetor.tvplayer;

import static org.junit.Assert.*;

import android.content.Context;

import app.epg.Channel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.proxy.MihomoTask;
import proxy.ProcessHolder;

@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    @Test
    public void poolSettingStartsStandInWithWrittenConfigAndLoopRestartsItAfterExit() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The space and the quotes test escaping: the config must carry this URL inside YAML
        // double quotes, with each inner quote backslashed, as pool \"a\".yaml.
        String pool = "http://127.0.0.1:1/pool \"a\".yaml";
        Session.configure(app, "http://127.0.0.1:1", pool);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Passing null as the old process lets any running process count.
        Process first = await(null);
        String config = new String(Files.readAllBytes(new File(app.getFilesDir(), "mihomo/config.yaml").toPath()), StandardCharsets.UTF_8);
        assertTrue(config, config.startsWith("mixed-port: 10808\n") && config.contains("    url: \"http://127.0.0.1:1/pool \\\"a\\\".yaml\"\n"));
        // Gives the MihomoProxy log lines time to arrive before they are read.
        Thread.sleep(300);
        String log = ShadowLog.getLogsForTag("MihomoProxy").toString();
        assertTrue(log, log.contains("config file: " + new File(app.getFilesDir(), "mihomo/config.yaml").getAbsolutePath()) && log.contains("mixed-port: 10808"));

        // The proxy exits by itself (Process.destroy() would also close the loop's pipe and end it).
        first.toHandle().destroy();
        // Waits for a process other than the first, which only a restart can supply.
        Process second = await(first);
        assertFalse(first.isAlive());
        assertTrue(second.isAlive());

        // The pool saved again while the loop waits to restart an exited proxy: the old loop ends and one new loop runs.
        second.toHandle().destroy();
        // Polls up to 50 times, 100 ms apart, until the loop's stack shows Thread.sleep, so the
        // new task starts while the old loop waits to restart the exited proxy.
        for (int i = 0; i < 50 && !Arrays.toString(loops().get(0).getStackTrace()).contains("Thread.sleep"); i++) Thread.sleep(100);
        new Thread(new MihomoTask(app, 4)).start();
        Process third = await(second);
        // Leaves time for a surviving old loop to start its own process, which would change
        // ProcessHolder.process or leave two loops.
        Thread.sleep(3500);
        assertSame(third, ProcessHolder.process);
        assertEquals(1, loops().size());

        // Interrupted, the loop ends when the proxy next exits instead of starting it again.
        Thread loop = loops().get(0);
        loop.interrupt();
        third.toHandle().destroy();
        // Waits at most 6 s; a loop still alive fails with its stack trace as the message.
        loop.join(6000);
        assertFalse(Arrays.toString(loop.getStackTrace()), loop.isAlive());
        // An ended loop leaves no current process behind.
        assertNull(ProcessHolder.process);
        assertTrue(third.waitFor(2, TimeUnit.SECONDS));
    }

    /**
     * Takes a snapshot of live threads whose current stack passes through MihomoTask.run, matched
     * as text in the stack trace; threads started later are not seen.
     */
    private static List<Thread> loops() {
        List<Thread> loops = new ArrayList<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (Arrays.toString(t.getStackTrace()).contains("app.proxy.MihomoTask.run")) loops.add(t);
        }
        return loops;
    }

    /**
     * Polls ProcessHolder.process 60 times at 100 ms, about 6 s, and returns the first non-null
     * process that is not the same object as old; otherwise the test fails.
     */
    private static Process await(Process old) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            Process p = ProcessHolder.process;
            if (p != null && p != old) return p;
            Thread.sleep(100);
        }
        throw new AssertionError("no new proxy process");
    }

    @Test
    public void proxiedCategoryUrlsGoThroughLocalSocksOthersStay() throws Exception {
        Host host = new Host(new File("stubs/sample"));
        try {
            Context app = RuntimeEnvironment.getApplication();
            Session.configure(app, host.base, "");
            // Marks one category as proxied before launch; the menu step below adds another.
            app.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE).edit()
                    .putString("proxied_categories_json", "[\"网页\"]").commit();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Host.settle(1000);
            // 央视 chosen on the 代理分类 menu: saved with the others and the lists reloaded
            OverlaysTest.menu(activity, 8, "catproxy_央视");
            Host.settle(1000);
            Channel cctv1 = activity.channelsByCategory.get("央视").get(0);
            assertEquals(Arrays.asList("socks5://127.0.0.1:10808/" + host.base + "/live/cctv1.m3u8",
                    "socks5://127.0.0.1:10808/" + host.base + "/live/cctv1-backup.m3u8"), cctv1.urls);
            assertEquals("CCTV-1 综合", cctv1.name);
            assertEquals(host.base + "/live/hunan.mpd", activity.channelsByCategory.get("卫视").get(0).urls.get(0));
            assertEquals("wb://" + host.base + "/web/player.html", activity.channelsByCategory.get("网页").get(0).urls.get(0));
            // With an empty pool no proxy process is started, even though categories are proxied.
            assertNull(ProcessHolder.process);
        } finally {
            host.stop();
        }
    }
}
