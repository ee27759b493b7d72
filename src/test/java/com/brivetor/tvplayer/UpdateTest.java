/*
 * Tests the update check against a local HTTPS server that answers the paths the app requests.
 * updateHost fills the APK bytes and starts the server through tls, which also replaces the JVM's
 * default HTTPS socket factory. stopTls, called in each finally block, restores that factory, so
 * tls must run before stopTls. The test thread changes json between checks while the server thread
 * reads it and records each request path, which is why both fields are thread-safe.
 */
package com.brivetor.tvplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Request paths are a slash followed by the full upstream URL, so the update JSON is requested
     * under this path.
     */
    static final String JSON_PATH = "/https://raw.githubusercontent.com/example-user/example-repo/main/update.json";
    final List<String> requests = new CopyOnWriteArrayList<>();
    volatile String json;
    /**
     * updateHost fills it with i cast to byte, so the pattern repeats every 256 bytes and a
     * downloaded copy can be compared byte for byte.
     */
    final byte[] apk = new byte[50_000];

    /** TLS with the test certificate src/test/resources/local-tls.p12 (self-signed, CN gh-proxy.com, password testpass) as key and trust. */
    static SSLContext context() throws Exception {
        char[] pass = "testpass".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("src/test/resources/local-tls.p12")) {
            store.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, pass);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Passing null selects the default source of randomness.
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return ssl;
    }

    /** HTTPS on 127.0.0.1:443, where the hosts file sends gh-proxy.com; the JVM's default HTTPS trusts it until {@link #stopTls}. */
    static HttpsServer tls(HttpHandler handler) throws Exception {
        SSLContext ssl = context();
        // The previous default goes into the static field so stopTls can put it back; a second tls
        // call before stopTls would overwrite it.
        saved = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        // A backlog of 0 lets the system choose the queue length.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /**
     * The factory that was in force before tls; it is static and shared by all tests in the JVM.
     */
    private static SSLSocketFactory saved;

    static void stopTls(HttpsServer server) {
        // Stops at once, without waiting for exchanges still in progress.
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(saved);
    }

    private HttpsServer updateHost() throws Exception {
        for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
        return tls(exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            // The JSON is served only at its exact path and only while json is non-null; any path
            // ending in /app.apk gets the APK bytes, and every other path gets a 404.
            byte[] body = path.equals(JSON_PATH) && json != null ? json.getBytes(StandardCharsets.UTF_8)
                    : path.endsWith("/app.apk") ? apk : null;
            // A length of -1 sends headers with no body, which suits the 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void close() {
        Host.closeAll();
    }

    @Test
    public void newerVersionAtStartOffersDialogThatDownloadsWithProgressAndInstalls() throws Exception {
        // versionCode 1 counts as current in the other test, so 2 is newer and the start check
        // offers the update.
        json = "{\"versionCode\":2,\"versionName\":\"2.0\",\"updateInfo\":\"修复若干问题\","
                + "\"updateUrl\":\"https://github.com/example-user/example-repo/releases/download/v2/app.apk\"}";
        HttpsServer server = updateHost();
        try {
            // Installs from unknown sources are reported as not allowed, so the app asks for the
            // settings page.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
            MainActivity activity = Host.launch();
            Host.settle(1500);
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            String screen = Host.screen(activity);
            assertTrue(screen, screen.contains("发现新版本 2.0") && screen.contains("修复若干问题"));

            offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.settle(1500);
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
            // Both the offer and the progress dialog are gone once the download has finished.
            assertTrue(progress != offer && !offer.isShowing() && !progress.isShowing());
            ProgressBar bar = bar(progress.getWindow().getDecorView());
            assertEquals(100, bar.getProgress());
            // The percentage label is the first child of the bar's parent.
            assertEquals("100%", ((TextView) ((ViewGroup) bar.getParent()).getChildAt(0)).getText().toString());
            // The download went through the same prefixing as the JSON: a slash plus the full URL.
            assertTrue(requests.toString(), requests.contains("/https://github.com/example-user/example-repo/releases/download/v2/app.apk"));
            // The saved file must equal all 50 000 served bytes.
            assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "update.apk").toPath()));

            // Unknown sources not yet allowed: the settings page was asked for, then the install intent went out (latest first).
            Intent install = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The APK is shared from the cache directory through the FileProvider, with read
            // permission granted.
            assertEquals("content://com.brivetor.tvplayer.mybox.fileprovider/cache/update.apk", install.getDataString());
            assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            Intent ask = shadowOf(activity).getNextStartedActivity();
            assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", ask.getAction());
            assertEquals("package:" + activity.getPackageName(), ask.getDataString());
        } finally {
            stopTls(server);
        }
    }

    @Test
    public void menuCheckToastsUpToDateOrFailureWhileStartCheckStaysSilent() throws Exception {
        // The same versionCode as the build, so no update is offered.
        json = "{\"versionCode\":1,\"versionName\":\"1.0\",\"updateUrl\":\"https://gh-proxy.com/app.apk\"}";
        HttpsServer server = updateHost();
        try {
            MainActivity activity = Host.launch();
            Host.settle(1000);
            // The start check did run, yet it showed neither a dialog nor a toast.
            assertTrue(requests.contains(JSON_PATH));
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertNull(ShadowToast.getTextOfLatestToast());

            OverlaysTest.menu(activity, 0, "menu_update");
            Host.settle(800);
            assertEquals("当前已是最新版本 (1.0)", ShadowToast.getTextOfLatestToast());
            // With json cleared the server answers 404, which the menu check reports as a failure
            // toast.
            json = null;
            OverlaysTest.menu(activity, 0, "menu_update");
            Host.settle(800);
            assertEquals("暂无更新或获取更新失败", ShadowToast.getTextOfLatestToast());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        } finally {
            stopTls(server);
        }
    }

    /**
     * Searches depth-first, checking children before the view itself, and returns the first
     * ProgressBar found, or null if there is none.
     */
    private static ProgressBar bar(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ProgressBar found = bar(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return view instanceof ProgressBar ? (ProgressBar) view : null;
    }
}
