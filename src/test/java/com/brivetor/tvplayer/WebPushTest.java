/*
 * Tests the LAN push page on port 8080 and the QR dialog that points at it, using a real
 * MainActivity under Robolectric. launch() writes two playlists to a temporary folder, serves them
 * through Host, seeds the settings store with one subscription and one EPG source, and then builds
 * the activity. http() talks to the push page over real sockets, and f() builds its form bodies.
 * find(), text() and click() walk the dialog view trees. Each test then checks either the visible
 * dialog or what AppSettings holds after a push.
 */
package com.brivetor.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.epg.AppSettings;
import app.epg.PlaylistEntry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** The LAN push page on port 8080 and the QR dialog that points at it. */
@RunWith(RobolectricTestRunner.class)
public class WebPushTest {
    /**
     * The temporary folder holds a.m3u and b.m3u; Host serves these files, and JUnit deletes the
     * folder after each test.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private Host host;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** Serves lists a.m3u (甲台) and b.m3u (乙台); the user has subscribed to a.m3u as 老源 and has EPG source 老EPG. */
    private void launch() throws Exception {
        Files.write(dir.getRoot().toPath().resolve("a.m3u"), "#EXTM3U\n#EXTINF:-1 group-title=\"甲\",甲台\nhttp://127.0.0.1:9/a\n".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.getRoot().toPath().resolve("b.m3u"), "#EXTM3U\n#EXTINF:-1 group-title=\"乙\",乙台\nhttp://127.0.0.1:9/b\n".getBytes(StandardCharsets.UTF_8));
        host = new Host(dir.getRoot());
        // commit() writes synchronously, so the subscription, active list and EPG source are
        // stored before setup() starts the activity that reads them; every URL uses host.base, so
        // it points at the local Host.
        RuntimeEnvironment.getApplication().getSharedPreferences("iptv_settings", Context.MODE_PRIVATE).edit()
                .putString("subscriptions_json", "[{\"name\":\"老源\",\"url\":\"" + host.base + "/a.m3u\"}]")
                .putString("active_subscriptions_json", "[\"" + host.base + "/a.m3u\"]")
                .putString("epg_sources_json", "[{\"name\":\"老EPG\",\"url\":\"" + host.base + "/old.xml\"}]").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.settle(300);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy(); // stops the web server, frees 8080
        if (host != null) host.stop();
    }

    private static String http(String form) throws Exception {
        // Every request goes to the root path. It is a GET when form is null; setDoOutput(true)
        // turns it into a POST of the urlencoded body.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8080/").openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // HttpURLConnection throws on a 4xx or 5xx status here, so a rejected push fails the test
        // instead of returning an error page.
        try (InputStream in = c.getInputStream()) {
            in.transferTo(body);
        }
        Host.settle(300);
        return body.toString(StandardCharsets.UTF_8);
    }

    private static String f(String... kv) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) sb.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        return sb.toString();
    }

    /**
     * Depth-first, pre-order search that returns the first match, including root itself, or null
     * when nothing in the tree matches.
     */
    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View r = find(((ViewGroup) v).getChildAt(i), p);
            if (r != null) return r;
        }
        return null;
    }

    private static View text(View root, String text) {
        return find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    private static void click(View root, String text) {
        // The text must match the whole label exactly; if none does, v is null and the loop below
        // throws. The loop climbs to the nearest clickable ancestor, because the label may sit
        // inside a clickable row.
        View v = text(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        Host.settle(100);
    }

    private static List<String> names(List<PlaylistEntry> entries) {
        List<String> r = new ArrayList<>();
        for (PlaylistEntry e : entries) r.add(e.name + "=" + e.url.replaceAll(".*/", ""));
        return r;
    }

    @Test
    public void qrButtonOfAddSubscriptionDialogShowsQrOfRunningPushPage() throws Exception {
        launch();
        activity.showMenu(1, null);
        Host.settle(100);
        click(activity.getWindow().getDecorView(), "+ 添加订阅源");
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "扫码/局域网推送");
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        // The QR code is the first ImageView in the dialog whose drawable is a BitmapDrawable; its
        // bitmap must be 400 pixels wide.
        ImageView image = (ImageView) find(qr.getWindow().getDecorView(), v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable);
        assertEquals(400, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The dialog must show exactly the device's local address and port 8080.
        // Host.screen(activity) is only the failure message.
        assertNotNull(Host.screen(activity), text(qr.getWindow().getDecorView(), "http://" + MainActivity.getLocalIpAddress() + ":8080"));
        String page = http(null);
        // A plain GET shows that the server is already running once the dialog is open, and that
        // the form carries the sub type and a proxy field.
        assertTrue(page, page.contains("name=\"type\" value=\"sub\"") && page.contains("name=\"proxy\""));
    }

    @Test
    public void pushedSubscriptionIsAddedAndListsReload() throws Exception {
        launch();
        activity.startWebServer();
        assertTrue(http(f("type", "sub", "name", "新源", "url", host.base + "/b.m3u")).contains("已推送"));
        // The reload runs after the response returns, so the test polls up to 50 times and stops
        // early once category 乙 appears; if it never does, the next line fails.
        for (int i = 0; i < 50 && !activity.channelsByCategory.containsKey("乙"); i++) Host.settle(100);
        assertEquals("乙台", activity.channelsByCategory.get("乙").get(0).name);
        // The pushed entry is appended after the existing one, and its URL is also marked active.
        assertEquals("[老源=a.m3u, 新源=b.m3u]", names(AppSettings.getSubscriptions()).toString());
        assertTrue(AppSettings.getActiveSubscriptionUrls().contains(host.base + "/b.m3u"));
    }

    @Test
    public void pushedAdvancedSettingsAreSaved() throws Exception {
        launch();
        activity.startWebServer();
        http(f("type", "advanced", "ua", "TestUA/1", "headers", "X-A: 1", "proxy", host.base + "/pool.yaml"));
        // Reads the raw preference keys directly, so the check also pins the key names under which
        // the advanced settings are stored.
        SharedPreferences prefs = AppSettings.prefs;
        assertEquals("TestUA/1", prefs.getString("user_agent", null));
        assertEquals("X-A: 1", prefs.getString("headers", null));
        assertEquals(host.base + "/pool.yaml", prefs.getString("youtube_proxy_url", null));
    }

    @Test
    public void pushedEntryWithExistingNameReplacesIt() throws Exception {
        launch();
        activity.startWebServer();
        // A push whose name matches an existing entry replaces that entry's URL instead of adding
        // a second entry with the same name.
        http(f("type", "sub", "name", "老源", "url", host.base + "/b.m3u"));
        http(f("type", "epg", "name", "老EPG", "url", host.base + "/new.xml"));
        assertEquals("[老源=b.m3u]", names(AppSettings.getSubscriptions()).toString());
        assertEquals("[老EPG=new.xml]", names(AppSettings.getEpgSources()).toString());
        // The replaced EPG source also becomes the active EPG URL.
        assertEquals(host.base + "/new.xml", AppSettings.getActiveEpgUrl());
    }
}
