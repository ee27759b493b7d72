package app.epg;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import k5.n_2;

public final class PlaylistParser {
    public static final Playlist parse(List lines) {
        Playlist playlist;
        // Channels that come before any genre line or group-title attribute go into this default
        // group. After that, the group stays in force until a later line replaces it.
        String group = "未分类";
        // M3U format when any line carries the #EXTM3U header, plain "name,url" text otherwise
        boolean isM3u = false;
        for (Object header : lines) {
            // The header may appear on any line, not only the first. The scan stops at the first
            // match.
            if (c6.j_2.t0((String) header, "#EXTM3U", false)) {
                isM3u = true;
                break;
            }
        }
        if (!isM3u) {
            ArrayList groups = new ArrayList();
            LinkedHashMap channelsByGroup = new LinkedHashMap();
            Iterator lineIterator = lines.iterator();
            while (lineIterator.hasNext()) {
                String line = c6.j_2.x0((String) lineIterator.next()).toString();
                if (line.length() != 0 && !c6.j_2.t0(line, "#", false)) {
                    // When a genre header name repeats, the group is not registered again, so its
                    // later channels merge into the list that already exists. A header with no
                    // channels still gives an empty group.
                    if (c6.j_2.U(line, ",#genre#", false)) {
                        List genreParts = c6.j_2.r0(line, new String[]{","}, 0, 6);
                        group = c6.j_2.x0((String) genreParts.get(0)).toString();
                        // The groups list and the LinkedHashMap both keep first-seen order, so the
                        // playlist lists groups in file order.
                        if (!groups.contains(group)) {
                            groups.add(group);
                            channelsByGroup.put(group, new ArrayList());
                        }
                    } else if (c6.j_2.U(line, ",", false)) {
                        List parts = c6.j_2.r0(line, new String[]{","}, 2, 2);
                        // A line whose split does not give both a name and a URL is dropped
                        // without notice.
                        if (parts.size() == 2) {
                            String name = c6.j_2.x0((String) parts.get(0)).toString();
                            String url = c6.j_2.x0((String) parts.get(1)).toString();
                            // The default group is registered only here, so it appears only when a
                            // channel actually lands in it.
                            if (!groups.contains(group)) {
                                groups.add(group);
                                channelsByGroup.put(group, new ArrayList());
                            }
                            Object groupChannels = channelsByGroup.get(group);
                            v5.g_2.i(groupChannels);
                            List list = (List) groupChannels;
                            Iterator channelIterator = list.iterator();
                            Channel channel = null;
                            // Duplicates are looked up only inside the current group. The same
                            // name under two groups gives two separate channels.
                            while (channelIterator.hasNext()) {
                                Channel candidate = (Channel) channelIterator.next();
                                if (v5.g_2.d(candidate.name, name)) {
                                    channel = candidate;
                                    break;
                                }
                            }
                            if (channel != null) {
                                ArrayList urls = n_2.y2(channel.urls);
                                urls.add(url);
                                list.set(list.indexOf(channel), Channel.copyWithDefaults(channel, urls, null, null, null, 29));
                            } else {
                                list.add(new Channel(name, y6.a_2.K0(url), null, null, null));
                            }
                        }
                    }
                }
            }
            playlist = new Playlist(groups, channelsByGroup);
        } else {
            ArrayList groups = new ArrayList();
            LinkedHashMap channelsByGroup = new LinkedHashMap();
            LinkedHashMap properties = new LinkedHashMap();
            Iterator lineIterator = lines.iterator();
            // The name is not reset after a URL line. Each further URL line before the next
            // #EXTINF is added to the same channel as another URL. A URL line before any #EXTINF
            // is skipped.
            String name = "";
            String logo = null;
            while (lineIterator.hasNext()) {
                String line = c6.j_2.x0((String) lineIterator.next()).toString();
                if (line.length() != 0) {
                    if (c6.j_2.t0(line, "#EXTINF", false)) {
                        // Properties are cleared here, so #KODIPROP lines only count when they sit
                        // between #EXTINF and the URL.
                        properties.clear();
                        Pattern groupPattern = Pattern.compile("group-title=\"([^\"]+)\"");
                        v5.g_2.k(groupPattern, "compile(...)");
                        Matcher groupMatcher = groupPattern.matcher(line);
                        v5.g_2.k(groupMatcher, "matcher(...)");
                        // Empty quotes in group-title do not match the pattern, so the previous
                        // group is kept.
                        c6.e_2 groupMatch = !groupMatcher.find(0) ? null : new c6.e_2(groupMatcher, line);
                        if (groupMatch != null) {
                            group = (String) ((c6.d) groupMatch.a()).get(1);
                        }
                        Pattern logoPattern = Pattern.compile("(?:tvg-logo|logo)=\"([^\"]+)\"");
                        v5.g_2.k(logoPattern, "compile(...)");
                        Matcher logoMatcher = logoPattern.matcher(line);
                        v5.g_2.k(logoMatcher, "matcher(...)");
                        c6.e_2 logoMatch = !logoMatcher.find(0) ? null : new c6.e_2(logoMatcher, line);
                        logo = logoMatch != null ? (String) ((c6.d) logoMatch.a()).get(1) : null;
                        int commaIndex = c6.j_2.g0(line, ",", 6);
                        // With no comma, the name from the previous entry stays in use.
                        if (commaIndex != -1) {
                            String title = line.substring(commaIndex + 1);
                            v5.g_2.k(title, "substring(...)");
                            name = c6.j_2.x0(title).toString();
                        }
                    } else if (c6.j_2.t0(line, "#KODIPROP:", false)) {
                        List property = c6.j_2.r0(c6.j_2.l0("#KODIPROP:", line), new String[]{"="}, 2, 2);
                        if (property.size() == 2) {
                            properties.put(c6.j_2.x0((String) property.get(0)).toString(), c6.j_2.x0((String) property.get(1)).toString());
                        }
                    } else if (!c6.j_2.t0(line, "#", false)) {
                        if (name.length() > 0) {
                            if (!groups.contains(group)) {
                                groups.add(group);
                                channelsByGroup.put(group, new ArrayList());
                            }
                            String licenseType = (String) properties.get("inputstream.adaptive.license_type");
                            String licenseKey = (String) properties.get("inputstream.adaptive.license_key");
                            Object groupChannels = channelsByGroup.get(group);
                            v5.g_2.i(groupChannels);
                            List list = (List) groupChannels;
                            Iterator channelIterator = list.iterator();
                            Channel channel = null;
                            while (channelIterator.hasNext()) {
                                Channel candidate = (Channel) channelIterator.next();
                                if (v5.g_2.d(candidate.name, name)) {
                                    channel = candidate;
                                    break;
                                }
                            }
                            if (channel != null) {
                                ArrayList urls = n_2.y2(channel.urls);
                                urls.add(line);
                                int index = list.indexOf(channel);
                                // keep the existing logo and DRM data, fill in only what is missing
                                String channelLogo = channel.logo == null ? logo : channel.logo;
                                String drmType = channel.drmType == null ? licenseType : channel.drmType;
                                String drmKey = channel.drmKey == null ? licenseKey : channel.drmKey;
                                list.set(index, Channel.copyWithDefaults(channel, urls, channelLogo, drmType, drmKey, 1));
                            } else {
                                list.add(new Channel(name, y6.a_2.K0(line), logo, licenseType, licenseKey));
                            }
                        }
                        // The logo and DRM properties apply to one URL line only, so they cannot
                        // leak into the next entry.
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
