/*
 * Drives MainActivity end to end under Robolectric to check how programme guides are loaded and
 * shown. launch() saves one active subscription and a guide URL on a local Host into the
 * iptv_settings preferences. It can also drop a cache file where the app looks for one, then
 * starts the activity, presses centre to open the channel list and polls the screen text. Two
 * tests read the row under a channel name and the Host request log to tell a download from a cache
 * hit. The third calls EpgManager's entity repair and parser directly and reads its static
 * programsByChannel map through normalizeName.
 */
package app.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;

import com.brivetor.tvplayer.Host;
import com.brivetor.tvplayer.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The EPG is downloaded (or taken from the cache), parsed, matched to the channels and shown in the rows. */
@RunWith(RobolectricTestRunner.class)
public class EpgTest {
    /**
     * Set only inside launch(), so a test that never launches leaves both null.
     */
    private Host host;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // The null checks matter because namesMatchByRulesAndBareAmpersandIsRepaired never calls
        // launch(). The activity is destroyed before the server it loads from is stopped.
        if (controller != null) controller.destroy();
        if (host != null) host.stop();
    }

    /** Sets the sample list and the EPG URL, writes cached (if not null) as that URL's cache file, launches, opens the channel list. */
    private String launch(String epgPath, String cached, String expected) throws Exception {
        host = new Host(new File("stubs/sample"));
        Context app = RuntimeEnvironment.getApplication();
        // Both are absolute URLs on the Host's randomly chosen port, so the cache file name
        // derived from epg below changes from run to run.
        String list = host.base + "/playlist.m3u", epg = host.base + epgPath;
        app.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE).edit()
                .putString("subscriptions_json", "[{\"name\":\"示例\",\"url\":\"" + list + "\"}]")
                .putString("active_subscriptions_json", "[\"" + list + "\"]")
                .putString("active_epg_url", epg).commit();
        // The name is epg_cache_ plus the Java hash of the full guide URL, written before setup()
        // so it already exists when the activity starts. A null cached writes nothing, which
        // leaves the app no cache to use.
        if (cached != null) Files.write(new File(app.getCacheDir(), "epg_cache_" + epg.hashCode() + ".xml").toPath(), cached.getBytes(StandardCharsets.UTF_8));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Gives the startup loads a moment before centre opens the channel list.
        Host.settle(300);
        Host.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        // Polls up to 100 times with 100 ms settles, about ten seconds. Nothing is asserted here:
        // on timeout the caller's regex fails with the whole screen dump as its message.
        for (int i = 0; i < 100 && !Host.screen(activity).contains(expected); i++) Host.settle(100);
        return Host.screen(activity);
    }

    @Test
    public void gzipEpgFromServerShowsCurrentProgrammeInRow() throws Exception {
        // sample EPG, UTC day: CCTV1 has 朝闻天下 until 12:00, then 新闻联播
        String now = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) < 12 ? "朝闻天下" : "新闻联播";
        String screen = launch("/epg.xml.gz", null, now);
        // (?s) lets .* span lines. The title must be on the line right after the channel name,
        // behind an HH:mm start time and followed by a space or a newline.
        assertTrue(screen, screen.matches("(?s).*CCTV-1 综合[^\\n]*\\n\\s*\\d\\d:\\d\\d " + now + "[ \\n].*"));
        // Host serves /epg.xml.gz by compressing epg.xml on the fly, so this title can only have
        // come from a decompressed download.
        assertTrue(host.requests.toString(), host.requested("GET /epg.xml.gz"));
    }

    @Test
    public void cachedEpgUnderADayOldIsParsedWithoutDownload() throws Exception {
        // Guide timestamps with a numeric zone offset, formatted in the JVM's default zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
        long t = System.currentTimeMillis();
        // A 1000-character comment pads the document. The programme runs from one hour before now
        // to one hour after, so it is current whatever the clock says.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!-- " + "x".repeat(1000) + " -->\n<tv><channel id=\"1\"><display-name>CCTV1</display-name></channel>"
                + "<programme channel=\"1\" start=\"" + fmt.format(new Date(t - 3600000)) + "\" stop=\"" + fmt.format(new Date(t + 3600000))
                + "\"><title>缓存节目</title></programme></tv>\n";
        String screen = launch("/epg.xml", xml, "缓存节目");
        assertTrue(screen, screen.matches("(?s).*CCTV-1 综合[^\\n]*\\n\\s*\\d\\d:\\d\\d 缓存节目[ \\n].*"));
        // Matches any logged request containing /epg.xml, so neither a GET nor a HEAD may reach
        // the server; the cached copy must be used as is.
        assertFalse(host.requests.toString(), host.requested("/epg.xml"));
    }

    @Test
    public void namesMatchByRulesAndBareAmpersandIsRepaired() throws Exception {
        // A temp file, because fixXmlEntities works on a file in place and parseXml then reads
        // that same file.
        File file = File.createTempFile("epg", ".xml");
        // Closes the channel attribute and gives every programme the same fixed hour, so only the
        // channel matching is under test.
        String p = "\" start=\"20250101000000 +0000\" stop=\"20250101010000 +0000\"><title>";
        Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n"
                + "<channel id=\"a\"><display-name>CCTV1</display-name></channel>\n"
                + "<channel id=\"b\"><display-name>CCTV10</display-name></channel>\n"
                + "<channel id=\"c\"><display-name>中央5</display-name></channel>\n"
                + "<channel id=\"d\"><display-name>鳳凰衛視</display-name></channel>\n"
                + "<programme channel=\"a" + p + "一台</title></programme>\n"
                + "<programme channel=\"b" + p + "十台</title></programme>\n"
                + "<programme channel=\"c" + p + "Q&A 体育</title></programme>\n"
                + "<programme channel=\"d" + p + "A&amp;B</title></programme>\n</tv>\n").getBytes(StandardCharsets.UTF_8));
        EpgManager.fixXmlEntities(file);
        // Only names in this set receive programmes. The asserts below check the pairings: CCTV1
        // must go to CCTV-1 综合 and CCTV10 to CCTV-10 rather than CCTV-1. 中央5 must go to CCTV-5,
        // and the traditional-script 鳳凰衛視 to 凤凰卫视.
        EpgManager.parseXml(new FileInputStream(file), new HashSet<>(Arrays.asList("CCTV-1 综合", "CCTV-10", "CCTV-5", "凤凰卫视", "CCTV-2")));
        assertEquals(Arrays.asList("一台"), titles("CCTV-1 综合"));
        assertEquals(Arrays.asList("十台"), titles("CCTV-10"));
        assertEquals(Arrays.asList("Q&A 体育"), titles("CCTV-5"));
        assertEquals(Arrays.asList("A&B"), titles("凤凰卫视"));
        // CCTV-2 is wanted but has no guide channel, so no entry is created for it; the key goes
        // through normalizeName because the map is keyed by normalized names.
        assertNull(EpgManager.programsByChannel.get(EpgManager.normalizeName("CCTV-2")));
    }

    private static List<String> titles(String name) {
        List<EpgProgram> list = EpgManager.programsByChannel.get(EpgManager.normalizeName(name));
        // Returns null when the channel has no entry, so assertEquals tells a missing channel
        // apart from one with different titles.
        return list == null ? null : list.stream().map(x -> x.title).collect(java.util.stream.Collectors.toList());
    }
}
