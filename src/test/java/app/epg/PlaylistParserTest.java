/*
 * Feeds PlaylistParser.parse raw lines in both M3U form and comma-separated genre form, then
 * checks the category order, the channels under each category and the URLs, logo and DRM fields
 * each channel carries.
 */
package app.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PlaylistParserTest {
    @Test
    public void m3uGroupsLogosSecondUrlsAndClearKey() {
        Playlist playlist = PlaylistParser.parse(Arrays.asList(
                "#EXTM3U",
                "#EXTINF:-1 tvg-logo=\"http://l/1.png\" group-title=\"央视\",CCTV-1",
                "http://a/1.m3u8",
                "#EXTINF:-1,CCTV-1",
                "http://b/1.m3u8",
                "#EXTINF:-1 group-title=\"卫视\",湖南卫视",
                "#KODIPROP:inputstream.adaptive.license_type=clearkey",
                "#KODIPROP:inputstream.adaptive.license_key=00ff:11ee",
                "http://a/hunan.mpd",
                "#EXTINF:-1 group-title=\"\",Keeps group",
                "http://a/k.m3u8"));
        // The second CCTV-1 entry has no group-title yet is merged into the first as an extra URL.
        // The entry with group-title="" lands in 卫视, the group before it, so only two categories
        // exist.
        assertEquals(Arrays.asList("央视", "卫视"), playlist.categories);
        Channel cctv1 = playlist.channelsMap.get("央视").get(0);
        assertEquals(Arrays.asList("http://a/1.m3u8", "http://b/1.m3u8"), cctv1.urls);
        assertEquals("http://l/1.png", cctv1.logo);
        List<Channel> satellite = playlist.channelsMap.get("卫视");
        // The KODIPROP lines between an EXTINF and its URL attach the clearkey type and key to
        // that channel only; the next channel's drmType stays null.
        assertEquals("clearkey", satellite.get(0).drmType);
        assertEquals("00ff:11ee", satellite.get(0).drmKey);
        assertNull(satellite.get(1).drmType);
        assertEquals("Keeps group", satellite.get(1).name);
    }

    @Test
    public void txtGenresChannelBeforeGenreAndRepeatedGenre() {
        Playlist playlist = PlaylistParser.parse(Arrays.asList(
                "早到频道,http://a/0",
                "新闻,#genre#",
                "CCTV-13,http://a/13",
                "CCTV-13,http://b/13",
                "体育,#genre#",
                "CCTV-5,http://a/5",
                "新闻,#genre#",
                "凤凰资讯,http://a/fh",
                "broken line without url"));
        // 早到频道 comes before any #genre# line and lands in 未分类, which takes the first place. The
        // second 新闻,#genre# reuses its category instead of adding one, and the line with neither
        // comma nor URL creates no category.
        assertEquals(Arrays.asList("未分类", "新闻", "体育"), playlist.categories);
        // The same name twice under one genre becomes one channel with both URLs in line order.
        assertEquals(Arrays.asList("http://a/13", "http://b/13"), playlist.channelsMap.get("新闻").get(0).urls);
        assertEquals("凤凰资讯", playlist.channelsMap.get("新闻").get(1).name);
        assertEquals(1, playlist.channelsMap.get("未分类").size());
    }
}
