/*
 * Plays channels from the sample list through MainActivity.playChannel and checks each player
 * backend, mostly through the Host request log. It covers the stream GET with the set user agent
 * and headers, proxied addresses, and the ClearKey session ExoPlayer builds. It also covers MPV's
 * loaded file and proxy property, WebView user agents, script-resolved URLs, timeout failover and
 * manual line switching. Each test instance starts a Host in its constructor and stops it in
 * tearDown. Preference edits must come before launch(), and until() polls with Host.settle for up
 * to eight seconds.
 */
package com.brivetor.tvplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;

import app.epg.Channel;
import app.playback.PlayerState;
import is.xyz.mpv.MPVLib;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/** Playback through MainActivity.playChannel, channels from the sample list served locally. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * JUnit makes a new instance for each test method, so every test gets its own server on a new
     * port.
     */
    private final Host host;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    public PlaybackTest() throws Exception {
        host = new Host(new File("stubs/sample"));
    }

    @After
    public void tearDown() {
        // Null when a test failed before launch() finished.
        if (controller != null) controller.pause().stop().destroy();
        // Stopped after the activity, so playback does not outlive its server.
        host.stop();
    }

    private static SharedPreferences.Editor prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("iptv_settings", 0).edit();
    }

    /** Launches the app on the sample list; the channel it resumes at start is the web page, so no stream runs before the test's own. */
    private void launch() throws Exception {
        // Configured with this test's base before the activity is built.
        Session.configure(RuntimeEnvironment.getApplication(), host.base, "");
        prefs().putString("last_category_name", "网页").putString("last_channel_name", "网页直播").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The sample list yields four categories, so reaching that count shows the list has
        // loaded.
        assertTrue(until(() -> activity.categories.size() == 4));
    }

    private void play(String category, int channel, int url) {
        // The category is found by name; channel and url are indexes inside it, and -1 results if
        // the name is absent.
        activity.playChannel(activity.categories.indexOf(category), channel, url);
    }

    private static boolean until(BooleanSupplier condition) {
        // The deadline is checked before each settle. true means the condition held, false that
        // eight seconds passed.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Host.settle(50);
        }
        return true;
    }

    private void awaitRequest(String part) {
        boolean seen = until(() -> host.requested(part));
        assertTrue(part + " not in " + host.requests, seen);
    }

    private <T extends View> T shown(Class<T> type, View other) {
        // Returns the first child of the type that is not other, which tells a newly added WebView
        // apart from the one already shown.
        for (int i = 0; i < activity.playerContainer.getChildCount(); i++) {
            View child = activity.playerContainer.getChildAt(i);
            if (type.isInstance(child) && child != other) return type.cast(child);
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        // Walks up the superclasses, because the field may be declared in a parent; setAccessible
        // opens private fields.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Test
    public void exoRequestsStreamWithUserAgentAndHeadersAndThroughUrlProxy() throws Exception {
        // Headers are comma-separated name:value pairs, with or without a space after the colon.
        prefs().putString("user_agent", "TestUA/1").putString("headers", "X-Token:abc, X-Room: 7").commit();
        launch();
        play("央视", 0, 0);
        // The trailing " |" pins the user agent to exactly TestUA/1.
        awaitRequest("GET /live/cctv1.m3u8 | TestUA/1 |");
        String request = host.requests.stream().filter(r -> r.startsWith("GET /live/cctv1.m3u8")).findFirst().get();
        // The JDK server normalises header names, so X-Token and X-Room are logged as X-token and
        // X-room.
        assertTrue(request, request.contains("X-token=[abc]") && request.contains("X-room=[7]"));
        // {{BASE}}/{{BASE}}/live/dragon.m3u8: the server is asked as a proxy, with the absolute URI
        play("卫视", 1, 0);
        // The absolute URI in the log shows the request went to the server as a proxy rather than
        // as a plain GET.
        awaitRequest("GET " + host.base + "/live/dragon.m3u8 | TestUA/1 |");
        // A proxy without a port is asked on HTTP's port 80.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        proxy.createContext("/", exchange -> {
            host.requests.add("PROXY " + exchange.getRequestURI());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        proxy.start();
        try {
            // Replaces channel 1 of 卫视 in the activity's own list, giving it a proxy address with
            // no port.
            activity.channelsByCategory.get("卫视").set(1, new Channel("东方卫视", Collections.singletonList("proxy://127.0.0.1/" + host.base + "/live/dragon.m3u8"), null, null, null));
            play("卫视", 1, 0);
            awaitRequest("PROXY " + host.base + "/live/dragon.m3u8");
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    public void clearkeyChannelGetsDrmSessionWithItsKeys() throws Exception {
        launch();
        play("卫视", 0, 0);
        // exoPlayer is static, so the wait is for both the player and its current item.
        assertTrue(until(() -> PlayerState.exoPlayer != null && PlayerState.exoPlayer.getCurrentMediaItem() != null));
        MediaItem item = PlayerState.exoPlayer.getCurrentMediaItem();
        assertEquals(host.base + "/live/hunan.mpd", item.localConfiguration.uri.toString());
        assertEquals(C.CLEARKEY_UUID, item.localConfiguration.drmConfiguration.scheme);
        // Reaches the DRM provider through private fields of the media source factory, so these
        // names follow the library's internals.
        Object loader = field(field(PlayerState.exoPlayer, "mediaSourceFactory"), "delegateFactoryLoader");
        Object drm = ((DrmSessionManagerProvider) field(loader, "drmSessionManagerProvider")).get(item);
        // An empty key request is answered locally by the channel's callback, with no server
        // involved.
        byte[] keys = ((MediaDrmCallback) field(drm, "callback")).executeKeyRequest(C.CLEARKEY_UUID, new ExoMediaDrm.KeyRequest(new byte[0], ""));
        // A ClearKey JSON key set with one oct key and type temporary.
        assertEquals("{\"keys\":[{\"kty\":\"oct\",\"kid\":\"ABEiM0RVZneImaq7zN3u_w\",\"k\":\"_-7dzLuqmYh3ZlVEMyIRAA\"}],\"type\":\"temporary\"}",
                new String(keys, "UTF-8"));
    }

    @Test
    public void mpvLoadsTheUrlOnceTheSurfaceIsCreated() throws Exception {
        prefs().putString("player_type", "MPV").commit();
        launch();
        // Cleared first, so a value left from an earlier test cannot satisfy the wait below.
        MPVLib.INSTANCE.lastLoadedFile = null;
        // {{BASE}}/{{BASE}}/live/dragon.m3u8: MPV loads the real address through the proxy
        play("卫视", 1, 0);
        assertTrue(until(() -> shown(SurfaceView.class, null) != null));
        // MPV loads only after surfaceCreated, which Robolectric never fires on its own.
        Host.createSurfaces(shown(SurfaceView.class, null));
        assertTrue(until(() -> MPVLib.INSTANCE.lastLoadedFile != null));
        assertEquals(host.base + "/live/dragon.m3u8", MPVLib.INSTANCE.lastLoadedFile);
        // For the proxied channel, MPV gets the real address and the proxy in http-proxy.
        assertEquals(host.base, MPVLib.INSTANCE.properties.get("http-proxy"));
        play("央视", 0, 1);
        assertTrue(until(() -> (host.base + "/live/cctv1-backup.m3u8").equals(MPVLib.INSTANCE.lastLoadedFile)));
        // A direct channel resets http-proxy to "", so the earlier proxy does not carry over.
        assertEquals("", MPVLib.INSTANCE.properties.get("http-proxy"));
    }

    @Test
    public void webUrlsOpenWebViewWithDesktopOrMobileUserAgent() throws Exception {
        launch();
        // The web page resumed at launch; it is excluded so the next find returns the new WebView.
        WebView start = shown(WebView.class, null);
        play("网页", 0, 0);
        assertTrue(until(() -> shown(WebView.class, start) != null));
        WebView desktop = shown(WebView.class, start);
        assertEquals(host.base + "/web/player.html", shadowOf(desktop).getLastLoadedUrl());
        // Channel 0 of 网页 gets a desktop user agent and channel 1 a mobile one, though both load
        // the same page.
        assertTrue(desktop.getSettings().getUserAgentString(), desktop.getSettings().getUserAgentString().contains("Windows NT"));
        play("网页", 1, 0);
        assertTrue(until(() -> shown(WebView.class, desktop) != null));
        WebView mobile = shown(WebView.class, desktop);
        assertEquals(host.base + "/web/player.html", shadowOf(mobile).getLastLoadedUrl());
        assertTrue(mobile.getSettings().getUserAgentString(), mobile.getSettings().getUserAgentString().contains("Mobile Safari"));
    }

    @Test
    public void scriptUrlPlaysWhatTheScriptReturns() throws Exception {
        launch();
        play("脚本", 0, 0);
        // The trailing space ends the path, so /live/cctv13.m3u8 must match exactly.
        awaitRequest("GET /live/cctv13.m3u8 ");
        // Both the script and the file it reads are fetched before the stream itself.
        assertTrue(host.requested("GET /scripts/play.js "));
        assertTrue(host.requested("GET /scripts/cctv13.txt "));
    }

    @Test
    public void stallPastTimeoutSwitchesToNextUrl() throws Exception {
        // the first URL never answers
        host.server.createContext("/live/cctv1.m3u8", exchange -> host.requests.add("STALL " + exchange.getRequestURI()));
        // A one-second timeout keeps the failover quick.
        prefs().putInt("timeout_seconds", 1).commit();
        launch();
        play("央视", 0, 0);
        awaitRequest("STALL /live/cctv1.m3u8");
        assertEquals(0, activity.currentUrlIndex);
        awaitRequest("GET /live/cctv1-backup.m3u8 ");
        assertEquals(1, activity.currentUrlIndex);
        // The toast shown when the timeout switches lines.
        assertEquals("连接超时，自动切换线路/节目", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchingUrlFromMenuThenPastLastUrlToNextChannel() throws Exception {
        launch();
        play("央视", 0, 0);
        Host.press(activity, KeyEvent.KEYCODE_MENU);
        Host.settle(200);
        Host.press(activity, KeyEvent.KEYCODE_DPAD_CENTER); // 切换线路, the first item
        assertEquals("线路 2/2", ShadowToast.getTextOfLatestToast());
        assertEquals(1, activity.currentUrlIndex);
        awaitRequest("GET /live/cctv1-backup.m3u8 ");
        activity.switchSource();
        assertEquals(1, activity.currentChannelIndex);
        assertEquals(0, activity.currentUrlIndex);
        awaitRequest("GET /live/cctv5p.mpd ");
    }
}
