/*
 * In mode 0, this no-argument Kotlin function object creates a named folder under the external
 * storage root with list and js subfolders. Any other mode does nothing and returns Unit.
 */
package app.background;

import android.os.Environment;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CacheDirCreator extends Lambda implements Function0 {
    public static final CacheDirCreator DIRS_INSTANCE = new CacheDirCreator(0);
    public static final CacheDirCreator EMPTY_INSTANCE = new CacheDirCreator(1);
    public final int mode;

    public CacheDirCreator(int mode) {
        super(0);
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        Object result = Unit.INSTANCE;
        if (this.mode == 0) {
            try {
                File file = new File(Environment.getExternalStorageDirectory(), "摸鱼tv");
                new File(file, "list").mkdirs();
                // mkdirs returns false when js already exists, so the Boolean reports that the
                // folder was newly created, not that it exists. Failures are printed and Unit is
                // returned instead.
                result = Boolean.valueOf(new File(file, "js").mkdirs());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
