package app.filter;

import app.epg.PlaylistEntry;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class EntryNameMatcher extends Lambda implements Function1 {
    public final String name;

    public EntryNameMatcher(String name) {
        super(1);
        this.name = name;
    }

    /**
     * Input other than a PlaylistEntry throws ClassCastException; returns Intrinsics.areEqual of the entry name
     * and the stored name.
     */
    @Override
    public final Object invoke(Object o) {
        PlaylistEntry entry = (PlaylistEntry) o;
        Intrinsics.checkNotNullParameter(entry, "it");
        return Intrinsics.areEqual(entry.name, this.name);
    }
}
