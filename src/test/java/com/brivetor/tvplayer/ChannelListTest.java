/*
 * Robolectric tests of how MainActivity builds its channel list from saved subscriptions served by
 * a local Host, restores the last channel from preferences, reports a failing source and drives
 * the channel overlay with remote keys. Helpers write M3U files into a temporary folder, save
 * subscription JSON into the iptv_settings preferences and launch through Host.launch so that
 * stop() can destroy each activity. eventually() polls while the looper and background loads run.
 * Preferences are committed before launch() or reloadChannels(), which is when the activity reads
 * them.
 */
package com.brivetor.tvplayer;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.epg.Channel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

/** Channel lists of the active subscriptions, the restored channel, a failing source, the channel overlay. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListTest {
    /**
     * Each test gets a fresh directory, and that directory is the root the Host serves.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    Host host;

    @After
    public void stop() {
        // Destroys every activity launched through Host.launch in this test before the server is
        // stopped.
        Host.closeAll();
        if (host != null) host.stop();
    }

    /** Writes a list file of "group,name,url[,url2]" rows as M3U. */
    static File list(File dir, String name, String... rows) throws Exception {
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (String row : rows) {
            // p[0] is the group, p[1] the name, and every further part a URL on its own line. For
            // example, "体育,S2,u1,u2" becomes one EXTINF entry followed by two URL lines.
            String[] p = row.split(",");
            sb.append("#EXTINF:-1 group-title=\"").append(p[0]).append("\",").append(p[1]).append('\n');
            for (int i = 2; i < p.length; i++) sb.append(p[i]).append('\n');
        }
        File file = new File(dir, name);
        Files.write(file.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Saves the subscriptions (name = last path part) and which of them are active, as a user would have them. */
    static SharedPreferences.Editor subs(List<String> all, String... active) throws Exception {
        JSONArray entries = new JSONArray();
        for (String url : all) entries.put(new JSONObject().put("name", url.substring(url.lastIndexOf('/') + 1)).put("url", url));
        // Returns the editor uncommitted so callers can chain more keys before commit().
        return prefs().edit().putString("subscriptions_json", entries.toString())
                .putString("active_subscriptions_json", new JSONArray(Arrays.asList(active)).toString());
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("iptv_settings", 0);
    }

    static MainActivity launch() {
        MainActivity activity = Host.launch();
        // Launch counts as finished once the splash image has gone.
        eventually(View.GONE, () -> activity.splashImage.getVisibility());
        return activity;
    }

    /** Lets the app work until actual() equals expected (at most 5 s), then asserts it. */
    static void eventually(Object expected, java.util.function.Supplier<Object> actual) {
        // 100 tries with 50 ms settles give the bound of about five seconds. The closing
        // assertEquals reports the last value when it never matched.
        for (int i = 0; i < 100 && !expected.equals(actual.get()); i++) Host.settle(50);
        assertEquals(expected, actual.get());
    }

    static List<String> names(MainActivity a, String category) {
        List<String> out = new ArrayList<>();
        for (Channel c : a.channelsByCategory.get(category)) out.add(c.name);
        return out;
    }

    /**
     * Three subscriptions, all active, in the order a, missing, b. missing.m3u is not in the
     * folder, so Host answers it with 404.
     */
    MainActivity twoLists(String category, String channel, int line) throws Exception {
        host = new Host(dir.getRoot());
        // a.m3u brings 新闻 and 体育; b.m3u adds 体育 again, 电影 and 新闻 again, with S2 carrying two
        // lines.
        list(dir.getRoot(), "a.m3u", "新闻,N1,http://127.0.0.1:9/n1", "体育,S1,http://127.0.0.1:9/s1");
        list(dir.getRoot(), "b.m3u", "体育,S2,http://127.0.0.1:9/s2a,http://127.0.0.1:9/s2b", "电影,M1,http://127.0.0.1:9/m1", "新闻,N2,http://127.0.0.1:9/n2");
        String a = host.base + "/a.m3u", missing = host.base + "/missing.m3u", b = host.base + "/b.m3u";
        subs(Arrays.asList(a, missing, b), a, missing, b).putString("last_category_name", category)
                .putString("last_channel_name", channel).putInt("last_url_index", line).commit();
        return launch();
    }

    @Test
    public void activeSubscriptionsMergeInFirstSeenOrderAndFailedOnesAreSkipped() throws Exception {
        MainActivity a = twoLists(null, null, 0);
        // Categories keep first-seen order across the lists: 新闻 and 体育 from a.m3u, then 电影 from
        // b.m3u. Channels of a shared category are joined in list order, as N1, N2 and S1, S2
        // show.
        assertEquals(Arrays.asList("新闻", "体育", "电影"), a.categories);
        assertEquals(Arrays.asList("N1", "N2"), names(a, "新闻"));
        assertEquals(Arrays.asList("S1", "S2"), names(a, "体育"));
        // A failing source among working ones leaves the status line hidden.
        assertEquals(View.GONE, a.tvStatus.getVisibility());
        assertEquals(View.GONE, a.splashImage.getVisibility());
        // Proves the failing subscription was actually requested rather than left out.
        assertTrue(host.requested("GET /missing.m3u"));
    }

    @Test
    public void lastChannelIsRestoredByNameWithFallbacks() throws Exception {
        MainActivity a = twoLists("体育", "S2", 1);
        assertEquals(1, a.selectedIndex);
        assertEquals(1, a.currentCategory);
        assertEquals(1, a.currentChannelIndex);
        assertEquals(1, a.currentUrlIndex);
        assertEquals(1, a.channelAdapter.selectedPosition);
        assertEquals("S2", ((Channel) a.channelAdapter.channels.get(1)).name);

        // A URL index past the channel's lines falls back to the first line.
        prefs().edit().putInt("last_url_index", 5).commit();
        // The result is polled rather than asserted at once, and the channel must stay S2 while
        // only the line falls back.
        a.reloadChannels();
        eventually(0, () -> a.currentUrlIndex);
        assertEquals(1, a.currentChannelIndex);

        // A name no longer in the list falls back to the first channel, which is then kept.
        prefs().edit().putString("last_channel_name", "gone").commit();
        a.reloadChannels();
        eventually(0, () -> a.selectedIndex);
        assertEquals(0, a.currentChannelIndex);
        // The fallback choice is written back to the preferences, so the next start would restore
        // 新闻 and N1.
        assertEquals("新闻", prefs().getString("last_category_name", null));
        assertEquals("N1", prefs().getString("last_channel_name", null));
    }

    @Test
    public void failingSourceShowsStatus() throws Exception {
        host = new Host(dir.getRoot());
        String url = host.base + "/missing.m3u";
        subs(Arrays.asList(url), url).commit();
        MainActivity a = launch();
        assertEquals(View.VISIBLE, a.tvStatus.getVisibility());
        // With the only source failing there are no categories, and the status line shows this
        // message.
        assertEquals("源加载失败，请按左键进入【设置】切换", a.tvStatus.getText().toString());
        assertTrue(a.categories.isEmpty());
    }

    @Test
    public void dpadOpensOverlayMovesFocusBackClosesAndIdleHides() throws Exception {
        // Starts on 体育/S1 with the overlay hidden.
        MainActivity a = twoLists("体育", "S1", 0);
        assertEquals(View.GONE, a.menuOverlay.getVisibility());
        // The first DOWN opens the overlay with focus on row 0 rather than moving anything. The
        // second DOWN moves focus to row 1.
        Host.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.settle(300);
        assertEquals(View.VISIBLE, a.menuOverlay.getVisibility());
        assertEquals(0, focusedRow(a, a.rvChannels));
        Host.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        Host.settle(100);
        assertEquals(1, focusedRow(a, a.rvChannels));
        Host.press(a, KeyEvent.KEYCODE_BACK);
        Host.settle(100);
        assertEquals(View.GONE, a.menuOverlay.getVisibility());

        // Left alone it hides itself; a key in between restarts the wait.
        Host.press(a, KeyEvent.KEYCODE_DPAD_CENTER);
        Host.settle(100);
        idle(6);
        Host.press(a, KeyEvent.KEYCODE_DPAD_DOWN);
        idle(6);
        assertEquals(View.VISIBLE, a.menuOverlay.getVisibility());
        idle(3);
        assertEquals(View.GONE, a.menuOverlay.getVisibility());
    }

    static void idle(int seconds) {
        // Advances Robolectric's main-looper clock without real waiting, unlike Host.settle, so
        // only posted delayed work runs.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static int focusedRow(MainActivity a, RecyclerView rv) {
        View focused = a.getWindow().getDecorView().findFocus();
        // -1 when nothing is focused or when the focused view is not inside rv.
        View row = focused == null ? null : rv.findContainingItemView(focused);
        return row == null ? -1 : rv.getChildAdapterPosition(row);
    }
}
