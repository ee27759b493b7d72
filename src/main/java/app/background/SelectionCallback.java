package app.background;

import android.util.Log;
import android.widget.Toast;

import app.epg.AppSettings;
import app.epg.PlaylistEntry;
import com.brivetor.tvplayer.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

/**
 * One-argument callback. Kind 0 gets the index of a chosen category and shows its channels; kind 1
 * gets a file chosen in the file browser and imports it as a local subscription.
 */
public final class SelectionCallback extends Lambda implements Function1 {
    public final int kind;
    public final MainActivity activity;

    public SelectionCallback(MainActivity activity, int kind) {
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object obj) {
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                int index = ((Number) obj).intValue();
                BuildersKt.launch(activity.scope, Dispatchers.getMain(), CoroutineStart.DEFAULT, (scope, continuation) -> new ChannelSelector(activity, index).select(continuation));
                return Unit.INSTANCE;
            default:
                importFile((File) obj);
                return Unit.INSTANCE;
        }
    }

    /**
     * Copies the file into the app's files directory under the same name and adds it as an active
     * subscription. An entry with the same URL is replaced, so importing a file again does not
     * duplicate it.
     */
    public final void importFile(File file) {
        Intrinsics.checkNotNullParameter(file, "file");
        MainActivity activity = this.activity;
        try {
            File copy = new File(activity.getFilesDir(), file.getName());
            // Copying a file onto itself would delete it first, so a file already in place stays.
            if (!file.getCanonicalPath().equals(copy.getCanonicalPath())) {
                FilesKt.copyTo(file, copy, true, 8192);
            }
            String name = FilesKt.getNameWithoutExtension(copy);
            String url = "file://" + copy.getAbsolutePath();
            ArrayList sources = (ArrayList) CollectionsKt.toMutableList(AppSettings.getSubscriptions());
            Iterator iterator = sources.iterator();
            while (iterator.hasNext()) {
                if (Intrinsics.areEqual(((PlaylistEntry) iterator.next()).url, url)) {
                    iterator.remove();
                }
            }
            sources.add(new PlaylistEntry(name, url));
            AppSettings.setSubscriptions(sources);
            Set<String> activeUrls = CollectionsKt.toMutableSet(AppSettings.getActiveSubscriptionUrls());
            activeUrls.add(url);
            AppSettings.setActiveSubscriptionUrls(activeUrls);
            Toast.makeText(activity, "已导入：" + name, Toast.LENGTH_SHORT).show();
            activity.reloadChannels();
        } catch (Exception e) {
            Log.e("SelectionCallback", "Import failed: " + file, e);
            Toast.makeText(activity, "导入失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
