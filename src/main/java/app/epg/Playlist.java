/*
 * A value class pairing the ordered category names with a map from key to channel list; the
 * LinkedHashMap parameter keeps map iteration in insertion order. Equality, hashing and printing
 * cover both fields.
 */
package app.epg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class Playlist {

    /** 分类列表 */
    public final List<String> categories;

    /** 频道映射, 按插入顺序 */
    public final Map<String, List<Channel>> channelsMap;

    public Playlist(ArrayList list, LinkedHashMap channelsMap) {
        // Both collections are stored as given, without copying, so later changes made by the
        // caller show through.
        this.categories = list;
        this.channelsMap = channelsMap;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) o;
        if (!Intrinsics.areEqual(this.categories, playlist.categories) || !Intrinsics.areEqual(this.channelsMap, playlist.channelsMap)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Applies the 31-multiplier pattern to categories first, then channelsMap.
        return this.channelsMap.hashCode() + (this.categories.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "Playlist(categories=" + this.categories + ", channelsMap=" + this.channelsMap + ')';
    }
}
