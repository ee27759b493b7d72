/*
 * Two shared instances supply the Comparable keys that compareBy uses when FileBrowserDialog sorts
 * entries; kind picks which key to return.
 */
package app.channels;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import java.io.File;
import java.util.Locale;

// Sort keys for the file list: directories first, then by lower-cased name
public final class FileSortKey extends Lambda implements Function1 {
    public static final FileSortKey DIRS_FIRST = new FileSortKey(0);
    public static final FileSortKey NAME_ORDER = new FileSortKey(1);
    public final int kind;

    public FileSortKey(int kind) {
        super(1);
        this.kind = kind;
    }

    public final Comparable sortKey(File file) {
        switch (this.kind) {
            case 0:
                // Boolean false sorts before true, so directories, which map to false, come first.
                return Boolean.valueOf(!file.isDirectory());
            default:
                String name = file.getName();
                Locale locale = Locale.ROOT;
                // Locale.ROOT keeps lower-casing the same on every device locale.
                String lowerCase = name.toLowerCase(locale);
                return lowerCase;
        }
    }

    @Override
    public final Object invoke(Object obj) {
        return sortKey((File) obj);
    }
}
