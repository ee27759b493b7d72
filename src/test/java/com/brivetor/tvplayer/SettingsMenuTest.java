/*
 * Exercises the settings grid through its views. Rows are found by MenuItem key in the
 * GridAdapter, scrolled into view and clicked, and dialogs are answered through their buttons and
 * fields. Each test serves two playlists over a local Host and saves subscriptions with helpers
 * from ChannelListTest. It then launches the activity and checks the saved AppSettings and the
 * reloaded categories. The After hook calls Host.closeAll and stops the server, so the next test
 * starts without them.
 */
package com.brivetor.tvplayer;

import static com.brivetor.tvplayer.ChannelListTest.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import app.channels.GridAdapter;
import app.channels.MenuItem;
import app.epg.AppSettings;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.*;

/** The settings grid, adding, choosing, deleting and importing subscriptions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
    /**
     * Root for the served playlist files; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    Host host;
    /**
     * Full URLs of the two served lists, set by serve().
     */
    String a, b;

    @After
    public void stop() {
        Host.closeAll();
        // Guards the case where serve() never ran and host is still null.
        if (host != null) host.stop();
    }

    /** Serves a.m3u (新闻) and b.m3u (体育); b is not saved as a subscription unless asked. */
    void serve() throws Exception {
        // Host serves the temporary folder, so each list written here is reachable at host.base
        // plus its file name.
        host = new Host(dir.getRoot());
        list(dir.getRoot(), "a.m3u", "新闻,N1,http://127.0.0.1:9/n1");
        list(dir.getRoot(), "b.m3u", "体育,S1,http://127.0.0.1:9/s1");
        a = host.base + "/a.m3u";
        b = host.base + "/b.m3u";
    }

    /**
     * Searches the items in order; a missing key fails the test instead of returning -1.
     */
    static int index(MainActivity act, String key) {
        List<?> items = ((GridAdapter) act.rvSettings.getAdapter()).items;
        for (int i = 0; i < items.size(); i++) if (((MenuItem) items.get(i)).key.equals(key)) return i;
        throw new AssertionError("no menu key " + key);
    }

    /** The grid row with this key, as the user reaches it. */
    static View row(MainActivity act, String key) {
        int i = index(act, key);
        // The RecyclerView has holders only for laid-out positions, so the row is scrolled to and
        // given time to lay out before its holder is requested; otherwise the holder is null.
        act.rvSettings.scrollToPosition(i);
        Host.settle(50);
        RecyclerView.ViewHolder holder = act.rvSettings.findViewHolderForAdapterPosition(i);
        assertNotNull(key, holder);
        return holder.itemView;
    }

    static String title(MainActivity act, String key) {
        return ((MenuItem) ((GridAdapter) act.rvSettings.getAdapter()).items.get(index(act, key))).title;
    }

    static void click(MainActivity act, String key) {
        row(act, key).performClick();
        // Lets the work posted by the click run before the caller checks its effects.
        Host.settle(150);
    }

    /**
     * Walks depth-first, parent before children, and collects every view that is an instance of
     * type, the root included, into out; returns out for chaining.
     */
    static List<View> views(View view, Class<?> type, List<View> out) {
        if (type.isInstance(view)) out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), type, out);
        return out;
    }

    static void positive(AlertDialog dialog) {
        // Clicks the confirm button and waits, so the dialog's handler has run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(150);
    }

    @Test
    public void speedToggleIsSavedAndApplied() throws Exception {
        serve();
        subs(Arrays.asList(a), a).commit();
        MainActivity act = launch();
        // DPAD_LEFT on the player opens the minimal settings overlay.
        Host.press(act, KeyEvent.KEYCODE_DPAD_LEFT);
        Host.settle(100);
        assertEquals(View.VISIBLE, act.settingsOverlayMinimal.getVisibility());
        assertEquals(View.GONE, act.tvNetworkSpeed.getVisibility());
        click(act, "menu_show_speed");
        // Each read passes the opposite default, so a key that was never written fails the
        // assertion.
        assertTrue(prefs().getBoolean("show_network_speed", false));
        assertEquals(View.VISIBLE, act.tvNetworkSpeed.getVisibility());
        assertEquals("网速: 开", title(act, "menu_show_speed"));
        click(act, "menu_show_speed");
        assertFalse(prefs().getBoolean("show_network_speed", true));
        assertEquals(View.GONE, act.tvNetworkSpeed.getVisibility());
    }

    @Test
    public void subscriptionAddedThroughDialogLoadsAndEmptyFieldIsRefused() throws Exception {
        serve();
        subs(Arrays.asList(a), a).commit();
        MainActivity act = launch();
        act.showMenu(0, null);
        click(act, "menu_sub");
        click(act, "add_sub");
        // Confirming with both fields empty must be refused with a toast and leave one
        // subscription.
        positive(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("名称或URL不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppSettings.getSubscriptions().size());

        click(act, "add_sub");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's EditTexts in view order: name first, then URL.
        List<View> fields = views(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<View>());
        ((EditText) fields.get(0)).setText("B源");
        ((EditText) fields.get(1)).setText(" " + b + " ");
        positive(dialog);
        assertEquals("B源", AppSettings.getSubscriptions().get(1).name);
        assertEquals(b, AppSettings.getSubscriptions().get(1).url);
        // The reload merges the categories of both active lists.
        eventually(Arrays.asList("新闻", "体育"), () -> act.categories);
        // The new row is keyed by its URL, and its title carries the tick of an active
        // subscription.
        assertEquals("✔ B源", title(act, b));
    }

    @Test
    public void deletingActiveLocalSubscriptionActivatesTheOtherAndRemovesTheFile() throws Exception {
        serve();
        File local = list(RuntimeEnvironment.getApplication().getFilesDir(), "local.m3u", "电影,M1,http://127.0.0.1:9/m1");
        String file = "file://" + local.getAbsolutePath();
        subs(Arrays.asList(file, b), file).commit();
        MainActivity act = launch();
        eventually(Collections.singletonList("电影"), () -> act.categories);
        act.showMenu(1, null);
        Host.settle(100);
        // Long-clicking a subscription row opens the delete confirmation.
        row(act, file).performLongClick();
        Host.settle(100);
        positive(ShadowAlertDialog.getLatestAlertDialog());
        // Deleting a local subscription also removes its file, and the remaining one becomes the
        // only active source.
        assertFalse(local.exists());
        assertEquals(Collections.singleton(b), AppSettings.getActiveSubscriptionUrls());
        assertEquals(1, AppSettings.getSubscriptions().size());
        eventually(Collections.singletonList("体育"), () -> act.categories);
    }

    @Test
    public void localListImportedFromAddDialogAddsItsChannels() throws Exception {
        serve();
        subs(Arrays.asList(a), a).commit();
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        list(storage, "mine.m3u", "本地,L1,http://127.0.0.1:9/l1");
        MainActivity act = launch();
        act.showMenu(1, null);
        click(act, "add_sub");
        // Finds the import button by its text among all the buttons in the add dialog.
        for (View button : views(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), Button.class, new ArrayList<View>()))
            if (((Button) button).getText().toString().equals("导入本地列表文件")) button.performClick();
        Host.settle(100);
        AlertDialog browser = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = (ListView) views(browser.getWindow().getDecorView(), ListView.class, new ArrayList<View>()).get(0);
        // Stays -1 if no row ends with mine.m3u.
        int pos = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) if (rows.getAdapter().getItem(i).toString().endsWith("mine.m3u")) pos = i;
        rows.performItemClick(null, pos, pos);
        Host.settle(150);
        // Importing copies the chosen file into the app's files directory and subscribes to the
        // copy, named after the file without its extension.
        File copy = new File(act.getFilesDir(), "mine.m3u");
        String url = "file://" + copy.getAbsolutePath();
        assertTrue(copy.isFile());
        assertEquals("mine", AppSettings.getSubscriptions().get(1).name);
        assertEquals(url, AppSettings.getSubscriptions().get(1).url);
        assertTrue(AppSettings.getActiveSubscriptionUrls().contains(url));
        eventually(Arrays.asList("新闻", "本地"), () -> act.categories);
    }

    @Test
    public void choosingSubscriptionsKeepsTheLastSelected() throws Exception {
        serve();
        subs(Arrays.asList(a, b), a).commit();
        MainActivity act = launch();
        act.showMenu(1, null);
        click(act, a);
        // Deselecting the only active subscription is refused with a toast, so the active set
        // stays the same.
        assertEquals("至少需要保留一个订阅源", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singleton(a), AppSettings.getActiveSubscriptionUrls());
        click(act, b);
        eventually(Arrays.asList("新闻", "体育"), () -> act.categories);
        // With both lists active, clicking a deselects it, leaving b as the only source and only
        // its categories.
        click(act, a);
        assertEquals(Collections.singleton(b), AppSettings.getActiveSubscriptionUrls());
        eventually(Collections.singletonList("体育"), () -> act.categories);
        // An inactive row shows its title without the tick seen on active rows.
        assertEquals("a.m3u", title(act, a));
    }

}
