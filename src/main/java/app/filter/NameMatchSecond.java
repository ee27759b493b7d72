package app.filter;

import app.epg.PlaylistEntry;

import v5.g_2;
import v5.h_2;

public final class NameMatchSecond extends h_2 implements u5.c_2 {
    public final String name;

    public NameMatchSecond(String name) {
        super(1);
        this.name = name;
    }

    /**
     * Input other than a PlaylistEntry throws ClassCastException; returns g_2.d of the entry name
     * and the stored name.
     */
    @Override
    public final Object c(Object o) {
        PlaylistEntry entry = (PlaylistEntry) o;
        g_2.l(entry, "it");
        String entryName = entry.name;
        String target = this.name;
        return g_2.d(entryName, target);
    }
}
