/*
 * Handles the confirm button for three text-entry dialogs in the main activity, chosen by kind.
 * Kind 0 appends a named playlist subscription and marks its URL active. Kind 1 appends an EPG
 * source and makes it the active one. Kind 2 saves one trimmed setting, picked by a type string,
 * to shared preferences. Each path persists through AppSettings, shows a toast and then refreshes
 * the activity, either by reloading channels and redrawing the open menu or by returning to menu
 * 7.
 */
package app.background;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.epg.AppSettings;
import app.epg.PlaylistEntry;
import app.proxy.MihomoTask;
import com.brivetor.tvplayer.MainActivity;

import java.util.ArrayList;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class InputDialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Selects the branch in onClick: 0 for a subscription, 1 for an EPG source, and anything else
     * for the preference editor.
     */
    public final int kind;
    public final EditText nameInput;
    /**
     * Holds the URL EditText for kinds 0 and 1, but the setting-type String for kind 2, so onClick
     * casts it per kind.
     */
    public final Object input;
    public final MainActivity context;
    public final MainActivity activity;

    public InputDialogClickListener(EditText nameInput, EditText urlInput, MainActivity context, MainActivity activity, int kind) {
        this.kind = kind;
        this.nameInput = nameInput;
        this.input = urlInput;
        this.context = context;
        this.activity = activity;
    }

    /**
     * Kind-2 constructor. The type string goes into input and the single EditText into nameInput.
     */
    public InputDialogClickListener(String type, EditText etValue, MainActivity context, MainActivity activity) {
        this.kind = 2;
        this.input = type;
        this.nameInput = etValue;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        MainActivity context = this.context;
        EditText nameInput = this.nameInput;
        Object input = this.input;
        switch (this.kind) {
            case 0:
                EditText etUrl = (EditText) input;
                String name = StringsKt.trim(nameInput.getText().toString()).toString();
                String url = StringsKt.trim(etUrl.getText().toString()).toString();
                // Both fields are trimmed first, so entries of only spaces are rejected here and
                // nothing is saved.
                if (name.length() <= 0 || url.length() <= 0) {
                    Toast.makeText(context, "名称或URL不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                PlaylistEntry newEntry = new PlaylistEntry(name, url);
                // The stored list is copied, extended and written back whole. A URL already
                // present is added again as a second entry.
                ArrayList sources = (ArrayList) CollectionsKt.toMutableList(AppSettings.getSubscriptions());
                sources.add(newEntry);
                AppSettings.setSubscriptions(sources);
                // Active URLs form a set, so an existing URL is left unchanged. The new
                // subscription is activated alongside any others rather than replacing them.
                Set<String> activeUrls = CollectionsKt.toMutableSet(AppSettings.getActiveSubscriptionUrls());
                activeUrls.add(url);
                AppSettings.setActiveSubscriptionUrls(activeUrls);
                Toast.makeText(context, "添加并激活：" + name, Toast.LENGTH_SHORT).show();
                // Reading this property before the activity has set it throws instead of yielding
                // null.
                View view = activity.settingsOverlayMinimal;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("settingsOverlayMinimal");
                    throw null;
                }
                // Menu 1 is redrawn only when the overlay is visible at that level, so the added
                // entry shows without replacing another open menu.
                if (view.getVisibility() == View.VISIBLE && activity.menuLevel == 1) {
                    activity.showMenu(1, null);
                }
                activity.reloadChannels();
                return;
            case 1:
                EditText etUrl2 = (EditText) input;
                String name2 = StringsKt.trim(nameInput.getText().toString()).toString();
                String url2 = StringsKt.trim(etUrl2.getText().toString()).toString();
                if (name2.length() <= 0 || url2.length() <= 0) {
                    Toast.makeText(context, "名称或URL不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                PlaylistEntry newEntry2 = new PlaylistEntry(name2, url2);
                ArrayList epgSources = (ArrayList) CollectionsKt.toMutableList(AppSettings.getEpgSources());
                epgSources.add(newEntry2);
                AppSettings.setEpgSources(epgSources);
                // Only one EPG URL is active, so adding a source switches to it at once.
                AppSettings.setActiveEpgUrl(url2);
                Toast.makeText(context, "已添加并切换：" + name2, Toast.LENGTH_SHORT).show();
                View view2 = activity.settingsOverlayMinimal;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("settingsOverlayMinimal");
                    throw null;
                }
                // Same refresh rule as for subscriptions, applied to menu level 2.
                if (view2.getVisibility() == View.VISIBLE && activity.menuLevel == 2) {
                    activity.showMenu(2, null);
                }
                activity.reloadChannels();
                return;
            default:
                String type = (String) input;
                // A type string that matches no case saves nothing, but the branch still shows the
                // success toast and returns to menu 7.
                switch (type) {
                    case "UserAgent":
                        String string = StringsKt.trim(nameInput.getText().toString()).toString();
                        SharedPreferences sharedPreferences2 = AppSettings.prefs;
                        if (sharedPreferences2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("prefs");
                            throw null;
                        }
                        // apply() writes asynchronously. An empty input is stored as an empty
                        // string rather than removing the key.
                        sharedPreferences2.edit().putString("user_agent", string).apply();
                        break;
                    case "Headers":
                        String string2 = StringsKt.trim(nameInput.getText().toString()).toString();
                        SharedPreferences sharedPreferences4 = AppSettings.prefs;
                        if (sharedPreferences4 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("prefs");
                            throw null;
                        }
                        sharedPreferences4.edit().putString("headers", string2).apply();
                        break;
                    case "代理订阅池":
                        String string3 = StringsKt.trim(nameInput.getText().toString()).toString();
                        SharedPreferences sharedPreferences6 = AppSettings.prefs;
                        if (sharedPreferences6 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("prefs");
                            throw null;
                        }
                        sharedPreferences6.edit().putString("youtube_proxy_url", string3).apply();
                        // After the URL is saved, a MihomoTask of kind 4 runs on a new thread, off
                        // the UI thread.
                        new Thread(new MihomoTask(context, 4)).start();
                        break;
                }
                Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                // Unlike kinds 0 and 1, this branch redraws menu 7 without checking visibility or
                // level, and dismisses the dialog explicitly.
                activity.showMenu(7, null);
                dialog.dismiss();
                return;
        }
    }
}
