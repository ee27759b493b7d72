/*
 * Immutable name-and-URL pair compared by value: two entries are equal only when both strings
 * match, and the hash is 31 times the name hash plus the URL hash.
 */
package app.epg;

import kotlin.jvm.internal.Intrinsics;

public final class PlaylistEntry {
    public final String name;
    public final String url;

    /**
     * Both arguments are null-checked up front, so equals and hashCode can use the fields without
     * null guards.
     */
    public PlaylistEntry(String name, String url) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(url, "url");
        this.name = name;
        this.url = url;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PlaylistEntry)) {
            return false;
        }
        PlaylistEntry playlistEntry = (PlaylistEntry) other;
        return Intrinsics.areEqual(this.name, playlistEntry.name) && Intrinsics.areEqual(this.url, playlistEntry.url);
    }

    public int hashCode() {
        return this.url.hashCode() + (this.name.hashCode() * 31);
    }

    public String toString() {
        return "Subscription(name=" + this.name + ", url=" + this.url + ')';
    }
}
