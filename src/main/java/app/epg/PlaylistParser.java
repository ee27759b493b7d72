/*
 * Turns the lines of a channel list into a Playlist made of ordered group names and a map from
 * each group to its channels. When any line starts with #EXTM3U the lines are read as M3U: #EXTINF
 * lines give the name, group and logo, #KODIPROP lines give license data, and the next non-comment
 * line is the stream URL. Otherwise each line is read as "name,url" text, and ",#genre#" lines
 * start a group. In both modes a repeated name within one group adds a URL to the existing
 * channel, and groups keep first-seen order.
 */
package app.epg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PlaylistParser {
    public static final Playlist parse(List lines) {
        Playlist playlist;
        // Default group for channels that come before any group line; in both modes the current
        // group carries over from line to line until a later line changes it.
        String group = "未分类";
        // M3U format when any line carries the #EXTM3U header, plain "name,url" text otherwise
        boolean isM3u = false;
        // The header is matched on the raw, untrimmed lines and may appear on any line, not only
        // the first.
        for (Object header : lines) {
            if (StringsKt.startsWith((String) header, "#EXTM3U", false)) {
                isM3u = true;
                break;
            }
        }
        if (!isM3u) {
            ArrayList groups = new ArrayList();
            // groups prevents duplicates and keeps first-seen order; the linked map iterates its
            // keys in the same order.
            LinkedHashMap channelsByGroup = new LinkedHashMap();
            Iterator lineIterator = lines.iterator();
            while (lineIterator.hasNext()) {
                String line = StringsKt.trim((String) lineIterator.next()).toString();
                // Blank lines and lines starting with # are skipped in text mode.
                if (line.length() != 0 && !StringsKt.startsWith(line, "#", false)) {
                    // A line such as "News,#genre#" makes "News" the current group; repeating an
                    // earlier genre switches back to it, so later channels are appended to that
                    // group's existing list.
                    if (StringsKt.contains(line, ",#genre#", false)) {
                        List genreParts = StringsKt.split(line, new String[]{","}, false, 0);
                        group = StringsKt.trim((String) genreParts.get(0)).toString();
                        if (!groups.contains(group)) {
                            groups.add(group);
                            channelsByGroup.put(group, new ArrayList());
                        }
                    } else if (StringsKt.contains(line, ",", false)) {
                        // Limit 2 splits at the first comma only, so "a,b,c" gives name "a" and
                        // URL "b,c"; lines without any comma never reach here.
                        List parts = StringsKt.split(line, new String[]{","}, false, 2);
                        if (parts.size() == 2) {
                            String name = StringsKt.trim((String) parts.get(0)).toString();
                            String url = StringsKt.trim((String) parts.get(1)).toString();
                            // Groups are registered only when a channel arrives, so channels
                            // before any genre line land in the default group.
                            if (!groups.contains(group)) {
                                groups.add(group);
                                channelsByGroup.put(group, new ArrayList());
                            }
                            List list = (List) channelsByGroup.get(group);
                            // Exact-name search within the current group only; the same name in
                            // another group becomes a separate channel.
                            Iterator channelIterator = list.iterator();
                            Channel channel = null;
                            while (channelIterator.hasNext()) {
                                Channel candidate = (Channel) channelIterator.next();
                                if (Intrinsics.areEqual(candidate.name, name)) {
                                    channel = candidate;
                                    break;
                                }
                            }
                            if (channel != null) {
                                ArrayList urls = (ArrayList) CollectionsKt.toMutableList(channel.urls);
                                urls.add(url);
                                // The copy with the longer URL list goes back at the old channel's
                                // index, so the channel keeps its place in the group.
                                list.set(list.indexOf(channel), Channel.copy(channel, urls, null, null, null, 29));
                            } else {
                                list.add(new Channel(name, CollectionsKt.listOf(url), null, null, null));
                            }
                        }
                    }
                }
            }
            playlist = new Playlist(groups, channelsByGroup);
        } else {
            ArrayList groups = new ArrayList();
            LinkedHashMap channelsByGroup = new LinkedHashMap();
            // Holds #KODIPROP pairs for the entry being read; it is cleared at each #EXTINF and
            // after each URL, so properties only apply when they sit between an #EXTINF and its
            // URL.
            LinkedHashMap properties = new LinkedHashMap();
            Iterator lineIterator = lines.iterator();
            // name is never reset after a URL, so extra URL lines under one #EXTINF join that same
            // channel; URL lines before the first titled #EXTINF are skipped while name is still
            // empty.
            String name = "";
            String logo = null;
            while (lineIterator.hasNext()) {
                String line = StringsKt.trim((String) lineIterator.next()).toString();
                if (line.length() != 0) {
                    if (StringsKt.startsWith(line, "#EXTINF", false)) {
                        properties.clear();
                        Pattern groupPattern = Pattern.compile("group-title=\"([^\"]+)\"");
                        Matcher groupMatcher = groupPattern.matcher(line);
                        // Without a non-empty group-title the group from the previous entry is
                        // kept.
                        if (groupMatcher.find(0)) {
                            group = groupMatcher.group(1);
                        }
                        Pattern logoPattern = Pattern.compile("(?:tvg-logo|logo)=\"([^\"]+)\"");
                        Matcher logoMatcher = logoPattern.matcher(line);
                        // The logo is reset on every #EXTINF and taken from either a tvg-logo or a
                        // logo attribute.
                        logo = logoMatcher.find(0) ? logoMatcher.group(1) : null;
                        // The title is the text after the first comma in the line; an #EXTINF with
                        // no comma leaves the previous name in place.
                        int commaIndex = StringsKt.indexOf(line, ",", 0, false);
                        if (commaIndex != -1) {
                            String title = line.substring(commaIndex + 1);
                            name = StringsKt.trim(title).toString();
                        }
                    } else if (StringsKt.startsWith(line, "#KODIPROP:", false)) {
                        // Splits at the first equals sign only, so a value that itself contains
                        // "=" stays whole.
                        List property = StringsKt.split(StringsKt.removePrefix(line, "#KODIPROP:"), new String[]{"="}, false, 2);
                        if (property.size() == 2) {
                            properties.put(StringsKt.trim((String) property.get(0)).toString(), StringsKt.trim((String) property.get(1)).toString());
                        }
                    } else if (!StringsKt.startsWith(line, "#", false)) {
                        if (name.length() > 0) {
                            if (!groups.contains(group)) {
                                groups.add(group);
                                channelsByGroup.put(group, new ArrayList());
                            }
                            // Both values are null when the matching property was not given for
                            // this entry.
                            String licenseType = (String) properties.get("inputstream.adaptive.license_type");
                            String licenseKey = (String) properties.get("inputstream.adaptive.license_key");
                            List list = (List) channelsByGroup.get(group);
                            Iterator channelIterator = list.iterator();
                            Channel channel = null;
                            while (channelIterator.hasNext()) {
                                Channel candidate = (Channel) channelIterator.next();
                                if (Intrinsics.areEqual(candidate.name, name)) {
                                    channel = candidate;
                                    break;
                                }
                            }
                            if (channel != null) {
                                ArrayList urls = (ArrayList) CollectionsKt.toMutableList(channel.urls);
                                // The trimmed line itself is used as the URL.
                                urls.add(line);
                                int index = list.indexOf(channel);
                                // keep the existing logo and DRM data, fill in only what is missing
                                String channelLogo = channel.logo == null ? logo : channel.logo;
                                String drmType = channel.drmType == null ? licenseType : channel.drmType;
                                String drmKey = channel.drmKey == null ? licenseKey : channel.drmKey;
                                list.set(index, Channel.copy(channel, urls, channelLogo, drmType, drmKey, 1));
                            } else {
                                list.add(new Channel(name, CollectionsKt.listOf(line), logo, licenseType, licenseKey));
                            }
                        }
                        // Clearing here keeps one entry's logo and license data from spilling onto
                        // the next URL line.
                        properties.clear();
                        logo = null;
                    }
                }
            }
            playlist = new Playlist(groups, channelsByGroup);
        }
        return playlist;
    }
}
