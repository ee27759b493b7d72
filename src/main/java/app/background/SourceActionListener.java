/*
 * Confirms actions from the source menus, chosen by kind. Kind 0 deletes a playlist subscription,
 * removes its local file when the file lies under the app's files directory, and keeps at least
 * one subscription active. Kind 1 deletes an EPG source and repoints the active EPG if needed.
 * Kind 2 checks install permission, builds a progress dialog and launches a coroutine that
 * downloads and installs an update from a URL, routing GitHub links through a mirror.
 */
package app.background;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.channels.MenuItem;
import app.epg.AppSettings;
import app.epg.PlaylistEntry;
import com.brivetor.tvplayer.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

public final class SourceActionListener implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Holds a MenuItem for kinds 0 and 1 and a URL String for kind 2; onClick casts it per kind.
     */
    public final Object payload;
    public final MainActivity activity;

    public SourceActionListener(MenuItem item, MainActivity activity, int kind) {
        this.kind = kind;
        this.payload = item;
        this.activity = activity;
    }

    public SourceActionListener(MainActivity activity, String url) {
        this.kind = 2;
        this.activity = activity;
        this.payload = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        Object payload = this.payload;
        switch (this.kind) {
            case 0:
                MenuItem item = (MenuItem) payload;
                ArrayList playlists = (ArrayList) CollectionsKt.toMutableList(AppSettings.getSubscriptions());
                // Finds the first stored entry whose URL equals the item's. Matching is by URL
                // only, so when URLs are duplicated just the first entry is removed.
                Iterator iterator = playlists.iterator();
                PlaylistEntry playlistEntry = null;
                while (iterator.hasNext()) {
                    Object next = iterator.next();
                    if (Intrinsics.areEqual(((PlaylistEntry) next).url, item.url)) {
                        playlistEntry = (PlaylistEntry) next;
                        break;
                    }
                }
                // When no entry matches, nothing changes and no toast or redraw happens.
                if (playlistEntry != null) {
                    playlists.remove(playlistEntry);
                    AppSettings.setSubscriptions(playlists);
                    String url = item.url;
                    if (StringsKt.startsWith(url, "file://", false)) {
                        String filePath = StringsKt.replace(url, "file://", "", false);
                        File file = new File(filePath);
                        if (file.exists()) {
                            String absolutePath = activity.getFilesDir().getAbsolutePath();
                            // Only delete local files that live inside the app's own files directory
                            if (StringsKt.contains(filePath, absolutePath, false)) {
                                file.delete();
                            }
                        }
                    }
                    // The active set is touched only when the deleted URL was active, and only
                    // then do channels reload.
                    Set<String> activeUrls = CollectionsKt.toMutableSet(AppSettings.getActiveSubscriptionUrls());
                    if (activeUrls.contains(url)) {
                        activeUrls.remove(url);
                        // Emptying the active set would leave nothing selected, so the first
                        // remaining subscription is activated, or a built-in default when none
                        // remain. Example: active {A} and list [A, B]; deleting A leaves list [B]
                        // and active {B}.
                        if (activeUrls.isEmpty()) {
                            PlaylistEntry playlistEntry2 = (PlaylistEntry) CollectionsKt.firstOrNull(playlists);
                            String fallbackUrl = playlistEntry2 != null ? playlistEntry2.url : null;
                            if (fallbackUrl == null) {
                                fallbackUrl = "http://203.0.113.10/api/test";
                            }
                            activeUrls.add(fallbackUrl);
                        }
                        AppSettings.setActiveSubscriptionUrls(activeUrls);
                        activity.reloadChannels();
                    }
                    Toast.makeText(activity, "订阅源已删除", Toast.LENGTH_SHORT).show();
                    // Menu 1 is redrawn even when the deleted source was inactive, so the list
                    // reflects the removal.
                    activity.showMenu(1, null);
                }
                return;
            case 1:
                MenuItem item2 = (MenuItem) payload;
                ArrayList epgs = (ArrayList) CollectionsKt.toMutableList(AppSettings.getEpgSources());
                Iterator iterator2 = epgs.iterator();
                PlaylistEntry playlistEntry3 = null;
                while (iterator2.hasNext()) {
                    Object next2 = iterator2.next();
                    if (Intrinsics.areEqual(((PlaylistEntry) next2).url, item2.url)) {
                        playlistEntry3 = (PlaylistEntry) next2;
                        break;
                    }
                }
                if (playlistEntry3 != null) {
                    epgs.remove(playlistEntry3);
                    AppSettings.setEpgSources(epgs);
                    // Only when the removed EPG was the active one does this fall back, to the
                    // first remaining source or a built-in default, and reload channels.
                    if (Intrinsics.areEqual(AppSettings.getActiveEpgUrl(), item2.url)) {
                        PlaylistEntry playlistEntry4 = (PlaylistEntry) CollectionsKt.firstOrNull(epgs);
                        String fallbackEpgUrl = playlistEntry4 != null ? playlistEntry4.url : null;
                        if (fallbackEpgUrl == null) {
                            fallbackEpgUrl = "https://gitee.com/exampleuser/tv/raw/main/epg/erw.xml.gz";
                        }
                        AppSettings.setActiveEpgUrl(fallbackEpgUrl);
                        activity.reloadChannels();
                    }
                    Toast.makeText(activity, "EPG源已删除", Toast.LENGTH_SHORT).show();
                    activity.showMenu(2, null);
                }
                return;
            default:
                String url2 = (String) payload;
                // From API 26 the app needs per-app permission to install packages. Without it the
                // user is sent to this package's system settings page, but the download below
                // still goes ahead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
                    Toast.makeText(activity, "请在设置中允许此应用安装未知应用", Toast.LENGTH_LONG).show();
                    try {
                        Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Route GitHub downloads through gh-proxy.com unless already proxied
                String resolvedUrl = url2;
                if (StringsKt.contains(url2, "github.com", false) || StringsKt.contains(url2, "githubusercontent.com", false)) {
                    if (!StringsKt.contains(url2, "gh-proxy.com", false)) {
                        // The mirror prefix is placed in front of the whole original URL, scheme
                        // included.
                        resolvedUrl = "https://gh-proxy.com/" + url2;
                    }
                }
                // Copied into an effectively final local so the lambda below can capture it.
                String newUrlStr = resolvedUrl;
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(50, 40, 50, 40);
                TextView textView = new TextView(activity);
                textView.setText("正在下载更新包: 0%");
                textView.setTextSize(16.0f);
                LinearLayout.LayoutParams layoutParamsWrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParamsWrap.setMargins(0, 0, 0, 20);
                textView.setLayoutParams(layoutParamsWrap);
                ProgressBar pb = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                pb.setIndeterminate(false);
                pb.setMax(100);
                pb.setProgress(0);
                pb.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                layout.addView(textView);
                layout.addView(pb);
                // The dialog is not cancelable, so back or an outside touch cannot close it during
                // the download. The coroutine receives it together with the bar and label.
                AlertDialog progressDialog = new AlertDialog.Builder(activity).setTitle("下载更新").setView(layout).setCancelable(false).create();
                progressDialog.show();
                // Launched in a new MainScope, which runs on the main dispatcher. onClick returns
                // at once while UpdateInstaller.install runs as a suspend call; the activity fills
                // two of that constructor's parameters.
                BuildersKt.launch(CoroutineScopeKt.MainScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new UpdateInstaller(activity, progressDialog, activity, newUrlStr, pb, textView).install(cont));
                return;
        }
    }
}
