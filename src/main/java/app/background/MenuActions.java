/*
 * Handles menu and list events for MainActivity through a single two-argument callback whose
 * integer mode picks the behaviour. invoke routes mode 1 to starting playback of a chosen channel,
 * modes 3 and 4 to handleItem, and all other modes to scrollEdge. handleItem reads the activity's
 * current menuLevel to decide what a selected MenuItem means. Most branches follow the same order:
 * persist the new value through AppSettings or its SharedPreferences, update the matching
 * observable state, and redraw the menu with showMenu. Mode 3 applies a selection, while the other
 * modes ask for confirmation before a subscription or EPG source is deleted.
 */
package app.background;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import app.channels.ChannelAdapter;
import app.channels.MenuItem;
import app.epg.AppSettings;
import app.epg.Channel;
import com.brivetor.tvplayer.MainActivity;
import com.brivetor.tvplayer.mybox.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptySet;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

/**
 * Extends Kotlin's Lambda and implements Function2, so one instance can be passed wherever a
 * two-argument Kotlin callback is expected; the shared state lives in the activity, not in this
 * object.
 */
public final class MenuActions extends Lambda implements Function2 {
    /**
     * Fixed at construction and read by invoke, scrollEdge and handleItem; each of those switches
     * on it separately, so adding a mode means checking all three.
     */
    public final int mode;
    public final MainActivity activity;

    /**
     * super(2) declares the arity of the Kotlin lambda, matching the two parameters of invoke.
     */
    public MenuActions(MainActivity activity, int mode) {
        super(2);
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Moves focus to the first entry, or to the last when toLast is true. Mode 0 targets the
     * category list, mode 2 the channels of the current category, and every other mode the settings
     * back button.
     */
    public final void scrollEdge(boolean toLast) {
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                if (toLast) {
                    // With toLast true the last category is focused, so three categories give index 2.
                    mainActivity.focusCategory(mainActivity.categories.size() - 1);
                    return;
                } else {
                    mainActivity.focusCategory(0);
                    return;
                }
            case 1:
            default:
                View view = mainActivity.btnSettingsBack;
                if (view != null) {
                    view.requestFocus();
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("btnSettingsBack");
                    throw null;
                }
            case 2:
                ArrayList categories = mainActivity.categories;
                List list = mainActivity.channelsByCategory.get(CollectionsKt.getOrNull(categories, mainActivity.currentCategory));
                // When no channel list is found for the current category (including an
                // out-of-range currentCategory, where getOrNull yields null), the fallback size 1
                // makes lastIndex 0; with 12 channels it is 11.
                int lastIndex = (list != null ? list.size() : 1) - 1;
                if (toLast) {
                    mainActivity.focusChannel(lastIndex);
                    return;
                } else {
                    mainActivity.focusChannel(0);
                    return;
                }
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Unit unit = Unit.INSTANCE;
        switch (this.mode) {
            case 1:
                Channel channel = (Channel) obj;
                int channelIndex = ((Number) obj2).intValue();
                // Only the null check uses the Channel argument; playback is driven by
                // currentCategory and the index in obj2, so both must refer to the same list.
                Intrinsics.checkNotNullParameter(channel, "channel");
                MainActivity mainActivity = this.activity;
                mainActivity.playChannel(mainActivity.currentCategory, channelIndex, 0);
                View view = mainActivity.menuOverlay;
                if (view == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("menuOverlay");
                    throw null;
                }
                // The menu is hidden after playback starts, and focus then moves
                // to the player so remote keys reach it.
                view.setVisibility(View.GONE);
                View view2 = mainActivity.playerContainer;
                if (view2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("playerContainer");
                    throw null;
                }
                view2.requestFocus();
                return unit;
            case 3:
            case 4:
                // Only the second argument is used here; the first is ignored in these modes.
                handleItem((MenuItem) obj2);
                return unit;
            default:
                scrollEdge(((Boolean) obj2).booleanValue());
                return unit;
        }
    }

    /**
     * Keys are matched by exact string, and an unknown key at any level returns without any
     * change. The prefix below is used only at menu level 8.
     */
    public final void handleItem(MenuItem menuItem) {
        String prefix = "catproxy_";
        MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 3:
                Intrinsics.checkNotNullParameter(menuItem, "item");
                // menuLevel is the submenu currently on screen, so the same key could mean
                // different things at different levels; levels 0 to 8 are handled below.
                int menuLevel = mainActivity.menuLevel;
                int targetLevel = 0;
                String key = menuItem.key;
                switch (menuLevel) {
                    case 0:
                        // Cases that break fall through to the shared showMenu(targetLevel, null)
                        // after the switch; cases that return open their target themselves or
                        // redraw the current level.
                        switch (key) {
                            case "menu_switch_url":
                                // The source URL is switched first so that the redrawn top menu
                                // shows the new state; the item's key is passed to showMenu, as
                                // the toggles below also do.
                                mainActivity.switchSourceUrl(1);
                                mainActivity.showMenu(0, key);
                                return;
                            case "menu_decoder":
                                mainActivity.showMenu(3, null);
                                return;
                            case "menu_decode_mode":
                                mainActivity.showMenu(6, null);
                                return;
                            case "menu_display":
                                targetLevel = 4;
                                break;
                            case "menu_epg":
                                targetLevel = 2;
                                break;
                            case "menu_sub":
                                targetLevel = 1;
                                break;
                            case "menu_show_speed":
                                // Toggle pattern: read the current flag, write its negation, then
                                // set the observable state. apply() writes to disk asynchronously,
                                // so the state update is what takes effect at once. With prefs not
                                // yet initialised, an error naming the property is thrown before
                                // anything changes.
                                boolean speedShown = AppSettings.isShowNetworkSpeed();
                                SharedPreferences sharedPreferences = AppSettings.prefs;
                                if (sharedPreferences == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                                    throw null;
                                }
                                sharedPreferences.edit().putBoolean("show_network_speed", !speedShown).apply();
                                AppSettings.showNetworkSpeedState.setValue(!speedShown);
                                // Kept in a local because the visibility below must use the new
                                // value, not the value read before the toggle.
                                boolean showSpeed = !speedShown;
                                mainActivity.showMenu(0, "menu_show_speed");
                                View speedView = mainActivity.tvNetworkSpeed;
                                if (speedView == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("tvNetworkSpeed");
                                    throw null;
                                }
                                int speedVisibility = View.VISIBLE;
                                // The overlay follows the new setting
                                // immediately without waiting for a restart.
                                if (!showSpeed) {
                                    speedVisibility = View.GONE;
                                }
                                speedView.setVisibility(speedVisibility);
                                return;
                            case "menu_show_time_weather":
                                boolean timeWeatherShown = AppSettings.isShowTimeWeather();
                                SharedPreferences sharedPreferences2 = AppSettings.prefs;
                                if (sharedPreferences2 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                                    throw null;
                                }
                                sharedPreferences2.edit().putBoolean("show_time_weather", !timeWeatherShown).apply();
                                AppSettings.showTimeWeatherState.setValue(!timeWeatherShown);
                                boolean showTimeWeather = !timeWeatherShown;
                                mainActivity.showMenu(0, "menu_show_time_weather");
                                // The overlay is looked up by id on each toggle rather than held
                                // in a field.
                                View timeWeatherOverlay = mainActivity.findViewById(R.id.time_weather_overlay);
                                int timeWeatherVisibility = View.VISIBLE;
                                if (!showTimeWeather) {
                                    timeWeatherVisibility = View.GONE;
                                }
                                timeWeatherOverlay.setVisibility(timeWeatherVisibility);
                                return;
                            case "menu_timeout":
                                targetLevel = 5;
                                break;
                            case "menu_advanced":
                                mainActivity.showMenu(7, null);
                                return;
                            case "menu_show_num":
                                boolean numberShown = AppSettings.isShowChannelNumber();
                                SharedPreferences sharedPreferences3 = AppSettings.prefs;
                                if (sharedPreferences3 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                                    throw null;
                                }
                                sharedPreferences3.edit().putBoolean("show_channel_number", !numberShown).apply();
                                AppSettings.showChannelNumberState.setValue(!numberShown);
                                mainActivity.showMenu(0, "menu_show_num");
                                // After the number setting changes, the adapter is told its data
                                // changed so every visible row is bound again and shows or hides
                                // numbers without reloading channels.
                                ChannelAdapter channelAdapter = mainActivity.channelAdapter;
                                if (channelAdapter != null) {
                                    channelAdapter.notifyDataSetChanged();
                                    return;
                                } else {
                                    Intrinsics.throwUninitializedPropertyAccessException("channelAdapter");
                                    throw null;
                                }
                            case "menu_update":
                                // Starts the update check in a new MainScope on the main
                                // dispatcher, so handleItem returns before the check finishes.
                                BuildersKt.launch(CoroutineScopeKt.MainScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, cont) -> new UpdateCheck(mainActivity, true).check(cont));
                                return;
                            default:
                                return;
                        }
                        // Reached only from the cases that set targetLevel: display goes to 4, EPG
                        // to 2, subscriptions to 1 and timeout to 5.
                        mainActivity.showMenu(targetLevel, null);
                        return;
                    case 1:
                        // At level 1 every key other than "add_sub" is a subscription URL, and
                        // selecting it toggles its membership in the active set.
                        if (!Intrinsics.areEqual(key, "add_sub")) {
                            // The active URLs are copied into a new mutable set, so the change is
                            // only stored when setActiveSubscriptionUrls is called.
                            Set subscriptions = CollectionsKt.toMutableSet(AppSettings.getActiveSubscriptionUrls());
                            if (subscriptions.contains(key)) {
                                // At least one subscription must stay active: with active {A}
                                // selecting A only shows the toast, while with {A, B} selecting A
                                // leaves {B}.
                                if (subscriptions.size() <= 1) {
                                    Toast.makeText(mainActivity, "至少需要保留一个订阅源", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                subscriptions.remove(key);
                                AppSettings.setActiveSubscriptionUrls(subscriptions);
                                mainActivity.showMenu(1, null);
                                // Saving, redrawing level 1 and then reloading channels keeps the
                                // menu and the channel list in line with the new set.
                                mainActivity.reloadChannels();
                                return;
                            }
                            // A URL that is not active yet is added, so with {A} selecting C gives
                            // {A, C}.
                            subscriptions.add(key);
                            AppSettings.setActiveSubscriptionUrls(subscriptions);
                            mainActivity.showMenu(1, null);
                            mainActivity.reloadChannels();
                            return;
                        }
                        // Builds the add-subscription dialog in code: a scrolling vertical layout
                        // with a name field, a URL field, a spacer and a row of two buttons.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                        builder.setTitle("添加订阅源");
                        ScrollView scrollView = new ScrollView(mainActivity);
                        LinearLayout linearLayout = new LinearLayout(mainActivity);
                        linearLayout.setOrientation(LinearLayout.VERTICAL);
                        // 24dp horizontal and 16dp vertical padding, converted to pixels
                        int horizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24.0f, linearLayout.getResources().getDisplayMetrics());
                        // At a display density of 2.0 this gives 48 px and 32 px; the int cast
                        // drops fractions, so a density of 1.5 gives 36 and 24.
                        int verticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, linearLayout.getResources().getDisplayMetrics());
                        linearLayout.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
                        scrollView.addView(linearLayout);
                        EditText nameInput = new EditText(mainActivity);
                        nameInput.setHint("订阅源名称 (如: 我的自建源)");
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        // Margins here and in the rows below are raw pixels and are not scaled for
                        // density, unlike the outer padding.
                        layoutParams.setMargins(0, 10, 0, 10);
                        nameInput.setLayoutParams(layoutParams);
                        linearLayout.addView(nameInput);
                        EditText urlInput = new EditText(mainActivity);
                        urlInput.setHint("订阅源网址 (http://... 或 https://...)");
                        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams2.setMargins(0, 10, 0, 10);
                        urlInput.setLayoutParams(layoutParams2);
                        linearLayout.addView(urlInput);
                        View spacer = new View(mainActivity);
                        // The spacer is a fixed 20 px gap between the fields and the button row.
                        spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
                        linearLayout.addView(spacer);
                        LinearLayout buttonRow = new LinearLayout(mainActivity);
                        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                        // Width 0 with weight 1 splits the row evenly between the two
                        // buttons.
                        buttonRow.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams3.setMargins(0, 10, 0, 10);
                        buttonRow.setLayoutParams(layoutParams3);
                        Button importButton = new Button(mainActivity);
                        importButton.setText("导入本地列表文件");
                        importButton.setTextSize(12.0f);
                        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        layoutParams4.setMargins(5, 0, 5, 0);
                        importButton.setLayoutParams(layoutParams4);
                        buttonRow.addView(importButton);
                        Button pushButton = new Button(mainActivity);
                        pushButton.setText("扫码/局域网推送");
                        pushButton.setTextSize(12.0f);
                        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                        layoutParams5.setMargins(5, 0, 5, 0);
                        pushButton.setLayoutParams(layoutParams5);
                        buttonRow.addView(pushButton);
                        linearLayout.addView(buttonRow);
                        builder.setView(scrollView);
                        // Both input fields and the activity go to the positive button's listener,
                        // with 0 selecting subscription handling in that listener.
                        builder.setPositiveButton("确定", new InputDialogClickListener(nameInput, urlInput, mainActivity, mainActivity, 0));
                        builder.setNegativeButton("取消", new DismissClickListener(1));
                        // The dialog is created before the row buttons get their listeners because
                        // each QrMenuClickListener receives the dialog itself; 1 and 2 select
                        // import and push.
                        AlertDialog dialog = builder.create();
                        importButton.setOnClickListener(new QrMenuClickListener(dialog, mainActivity, 1));
                        pushButton.setOnClickListener(new QrMenuClickListener(dialog, mainActivity, 2));
                        dialog.show();
                        return;
                    case 2:
                        // At level 2 any key other than "add_epg" is an EPG URL that becomes the
                        // single active EPG source, unlike subscriptions, which are toggled in a
                        // set.
                        if (!Intrinsics.areEqual(key, "add_epg")) {
                            AppSettings.setActiveEpgUrl(key);
                            mainActivity.showMenu(2, null);
                            Toast.makeText(mainActivity, "EPG已切换", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The add-EPG dialog has the same field layout as the subscription dialog
                        // but no scroll view, raw-pixel padding, and a single push button.
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(mainActivity);
                        builder2.setTitle("添加 EPG 源");
                        LinearLayout epgLayout = new LinearLayout(mainActivity);
                        epgLayout.setOrientation(LinearLayout.VERTICAL);
                        epgLayout.setPadding(40, 20, 40, 20);
                        EditText epgNameInput = new EditText(mainActivity);
                        epgNameInput.setHint("EPG源名称 (如: 我的EPG)");
                        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams6.setMargins(0, 10, 0, 10);
                        epgNameInput.setLayoutParams(layoutParams6);
                        epgLayout.addView(epgNameInput);
                        EditText epgUrlInput = new EditText(mainActivity);
                        epgUrlInput.setHint("EPG链接 (http://.../epg.xml.gz)");
                        LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams7.setMargins(0, 10, 0, 10);
                        epgUrlInput.setLayoutParams(layoutParams7);
                        epgLayout.addView(epgUrlInput);
                        View epgSpacer = new View(mainActivity);
                        epgSpacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
                        epgLayout.addView(epgSpacer);
                        LinearLayout epgButtonRow = new LinearLayout(mainActivity);
                        epgButtonRow.setOrientation(LinearLayout.HORIZONTAL);
                        epgButtonRow.setGravity(Gravity.CENTER);
                        LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams8.setMargins(0, 10, 0, 10);
                        epgButtonRow.setLayoutParams(layoutParams8);
                        Button epgPushButton = new Button(mainActivity);
                        epgPushButton.setText("扫码/局域网推送");
                        epgPushButton.setTextSize(12.0f);
                        // With MATCH_PARENT width the push button fills the row on its own.
                        LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams9.setMargins(5, 0, 5, 0);
                        epgPushButton.setLayoutParams(layoutParams9);
                        epgButtonRow.addView(epgPushButton);
                        epgLayout.addView(epgButtonRow);
                        builder2.setView(epgLayout);
                        // Mode 1 of InputDialogClickListener and mode 3 of QrMenuClickListener are
                        // the EPG counterparts of the subscription dialog's 0 and 2.
                        builder2.setPositiveButton("确定", new InputDialogClickListener(epgNameInput, epgUrlInput, mainActivity, mainActivity, 1));
                        builder2.setNegativeButton("取消", new DismissClickListener(2));
                        AlertDialog dialog2 = builder2.create();
                        epgPushButton.setOnClickListener(new QrMenuClickListener(dialog2, mainActivity, 3));
                        dialog2.show();
                        return;
                    case 3:
                        // At level 3 the key is stored as the decoder name unchanged and also
                        // forms the toast text.
                        AppSettings.setDecoder(key);
                        mainActivity.showMenu(3, null);
                        Toast.makeText(mainActivity, "解码器已切换为 ".concat(key), Toast.LENGTH_SHORT).show();
                        return;
                    case 4:
                        SharedPreferences sharedPreferences5 = AppSettings.prefs;
                        if (sharedPreferences5 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("prefs");
                            throw null;
                        }
                        // The aspect ratio is persisted and published before the redraw, then
                        // pushed to any web-based player below.
                        sharedPreferences5.edit().putString("aspect_ratio", key).apply();
                        AppSettings.aspectRatioState.setValue(key);
                        mainActivity.showMenu(4, null);
                        Toast.makeText(mainActivity, "画面已切换为 ".concat(key), Toast.LENGTH_SHORT).show();
                        ViewGroup viewGroup = mainActivity.playerContainer;
                        if (viewGroup == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("playerContainer");
                            throw null;
                        }
                        // Only WebView children of playerContainer are told the new scale; other
                        // player views are expected to react to aspectRatioState.
                        int childCount = viewGroup.getChildCount();
                        for (int childIndex = 0; childIndex < childCount; childIndex++) {
                            View childView = viewGroup.getChildAt(childIndex);
                            if (childView instanceof WebView) {
                                // Key "全屏" maps to scale 3 and any other key to 0, giving for
                                // example the script "if (window.setscale) { window.setscale(3);
                                // }"; the guard keeps pages without that function from throwing.
                                int scale = Intrinsics.areEqual(key, "全屏") ? 3 : 0;
                                ((WebView) childView).evaluateJavascript("if (window.setscale) { window.setscale(" + scale + "); }", null);
                            }
                        }
                        return;
                    case 5:
                        // The key must be a decimal integer: "15" stores 15 seconds, while a
                        // non-numeric key throws NumberFormatException before anything is saved.
                        int timeoutSeconds = Integer.parseInt(key);
                        SharedPreferences sharedPreferences6 = AppSettings.prefs;
                        if (sharedPreferences6 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("prefs");
                            throw null;
                        }
                        sharedPreferences6.edit().putInt("timeout_seconds", timeoutSeconds).apply();
                        AppSettings.timeoutSecondsState.setValue(timeoutSeconds);
                        mainActivity.showMenu(5, null);
                        Toast.makeText(mainActivity, "超时时间已切换为 " + key + "秒", Toast.LENGTH_SHORT).show();
                        return;
                    case 6:
                        SharedPreferences sharedPreferences7 = AppSettings.prefs;
                        if (sharedPreferences7 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("prefs");
                            throw null;
                        }
                        // The key is stored as-is, but the toast only separates "software" from
                        // everything else, so any other key is reported with the hardware label.
                        sharedPreferences7.edit().putString("decode_mode", key).apply();
                        AppSettings.decodeModeState.setValue(key);
                        mainActivity.showMenu(6, null);
                        String modeName = Intrinsics.areEqual(key, "software") ? "软件解码" : "硬件解码";
                        Toast.makeText(mainActivity, "解码模式已切换为 ".concat(modeName), Toast.LENGTH_SHORT).show();
                        return;
                    case 7:
                        // Level 7 mixes one toggle with entries that open a text setting dialog or
                        // the proxied-category submenu.
                        switch (key) {
                            case "menu_reconnect":
                                // Same toggle pattern as the top-level switches: store the negated
                                // flag, publish it, then redraw level 7.
                                boolean reconnectEnabled = AppSettings.isAutoReconnect();
                                SharedPreferences sharedPreferences4 = AppSettings.prefs;
                                if (sharedPreferences4 == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("prefs");
                                    throw null;
                                }
                                sharedPreferences4.edit().putBoolean("auto_reconnect", !reconnectEnabled).apply();
                                AppSettings.autoReconnectState.setValue(!reconnectEnabled);
                                mainActivity.showMenu(7, "menu_reconnect");
                                return;
                            case "menu_user_agent":
                                MainActivity.showTextSettingDialog(mainActivity, "UserAgent");
                                return;
                            case "menu_proxy_sub":
                                MainActivity.showTextSettingDialog(mainActivity, "代理订阅池");
                                return;
                            case "menu_proxy_cats":
                                mainActivity.showMenu(8, null);
                                return;
                            case "menu_headers":
                                MainActivity.showTextSettingDialog(mainActivity, "Headers");
                                return;
                            default:
                                return;
                        }
                    case 8:
                        // At level 8 keys carry the prefix followed by a category name, so
                        // "catproxy_News" toggles "News"; keys without the prefix are ignored.
                        if (StringsKt.startsWith(key, prefix, false)) {
                            String category = StringsKt.removePrefix(key, prefix);
                            Object stored = AppSettings.getStringSet("proxied_categories_json");
                            // A missing stored set is treated as empty, so the first selection of
                            // a category adds it.
                            Set proxiedCategories = CollectionsKt.toMutableSet((Iterable) (stored == null ? EmptySet.INSTANCE : stored));
                            if (proxiedCategories.contains(category)) {
                                proxiedCategories.remove(category);
                            } else {
                                proxiedCategories.add(category);
                            }
                            // The whole set is written back as JSON under the same key it was read
                            // from, then the menu is redrawn and channels are reloaded so the
                            // proxy choice applies.
                            AppSettings.saveJson("proxied_categories_json", proxiedCategories);
                            mainActivity.showMenu(8, key);
                            mainActivity.reloadChannels();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            default:
                // Used by modes other than 3: at levels 1 and 2, selecting a real source asks for
                // confirmation before deleting it, while the add entries and other levels do
                // nothing.
                Intrinsics.checkNotNullParameter(menuItem, "item");
                int currentLevel = mainActivity.menuLevel;
                String title = menuItem.title;
                key = menuItem.key;
                if (currentLevel == 1 && !Intrinsics.areEqual(key, "add_sub")) {
                    // The title is shown in the message so the user sees which source is meant;
                    // SourceActionListener with 0 deletes a subscription, and the negative button
                    // has no listener, so it only closes the dialog.
                    new AlertDialog.Builder(mainActivity).setTitle("删除确认").setMessage("确定要删除订阅源【" + title + "】吗？").setPositiveButton("删除", new SourceActionListener(menuItem, mainActivity, 0)).setNegativeButton("取消", null).show();
                    return;
                }
                if (mainActivity.menuLevel == 2 && !Intrinsics.areEqual(key, "add_epg")) {
                    // Same confirmation for EPG sources, with SourceActionListener mode 1.
                    new AlertDialog.Builder(mainActivity).setTitle("删除确认").setMessage("确定要删除EPG源【" + title + "】吗？").setPositiveButton("删除", new SourceActionListener(menuItem, mainActivity, 1)).setNegativeButton("取消", null).show();
                    return;
                }
                return;
        }
    }
}
