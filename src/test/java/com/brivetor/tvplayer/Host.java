/*
 * Support shared by the Robolectric tests: a local HTTP server serving a directory's files with
 * placeholders filled in and optional gzip on the fly, logging each request for substring
 * matching. Static helpers launch and close MainActivity, run the main looper while background
 * threads work, and deliver remote keys with the framework's focus fallback. Others fire the
 * surface callbacks Robolectric never fires and dump the visible view tree as text. The server
 * answers on its own threads, hence the copy-on-write request log read by the test thread.
 * LAUNCHED and CREATED are static, so closeAll() must follow each test that launched.
 */
package com.brivetor.tvplayer;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

/** The host's part under Robolectric, shared by ./start and the tests: a local HTTP server, the main looper, keys, the screen. */
public final class Host {
    public final HttpServer server;
    public final String base;
    /** "METHOD uri | User-Agent | headers" of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Serves dir on 127.0.0.1; {{BASE}} and {{DAY}} (today, UTC) are filled in; x.gz is x gzip-compressed. */
    public Host(File dir) throws IOException {
        // Port 0 asks for any free port, which the next line reads back; backlog 0 leaves the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // Header names appear as the JDK normalises them, first letter upper and the rest
            // lower, which is why tests look for X-token=[abc].
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " | "
                    + exchange.getRequestHeaders().getFirst("User-Agent") + " | " + exchange.getRequestHeaders().entrySet());
            String path = exchange.getRequestURI().getPath();
            // A request for x.gz always reads x and compresses it. For example, /epg.xml.gz serves
            // dir/epg.xml gzipped.
            boolean gzip = path.endsWith(".gz");
            File file = new File(dir, gzip ? path.substring(0, path.length() - 3) : path);
            // A missing path or a directory leaves body null, which becomes a 404 with no body.
            byte[] body = file.isFile() ? fill(Files.readAllBytes(file.toPath())) : null;
            if (body != null && gzip) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
                    zip.write(body);
                }
                // The compressed bytes replace the body, so Content-Length below is the gzip size.
                body = out.toByteArray();
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", type(path));
                // For HEAD, length -1 sends the status and Content-Type without a body.
                exchange.sendResponseHeaders(200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (!"HEAD".equals(exchange.getRequestMethod())) out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    private byte[] fill(byte[] data) {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.ROOT);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        String text = new String(data, StandardCharsets.UTF_8);
        // Content without "{{" is returned byte for byte, so binary files are left alone.
        if (!text.contains("{{")) return data;
        // {{DAY}} is today in UTC as yyyyMMdd, e.g. 20250101; {{BASE}} is this server's own base
        // URL.
        return text.replace("{{BASE}}", base).replace("{{DAY}}", day.format(new Date())).getBytes(StandardCharsets.UTF_8);
    }

    private static String type(String path) {
        // Checked in order: .m3u8 matches anywhere in the path, and everything unmatched is served
        // as UTF-8 text.
        if (path.contains(".m3u8")) return "application/vnd.apple.mpegurl";
        if (path.endsWith(".mpd")) return "application/dash+xml";
        if (path.endsWith(".html")) return "text/html; charset=utf-8";
        if (path.endsWith(".gz")) return "application/gzip";
        return "text/plain; charset=utf-8";
    }

    public void stop() {
        server.stop(0);
    }

    public boolean requested(String part) {
        // A plain substring match against the whole log line, so a short part such as "/epg.xml"
        // also matches "/epg.xml.gz".
        for (String r : requests) if (r.contains(part)) return true;
        return false;
    }

    /**
     * Every controller started through launch() since the last closeAll(), kept across tests
     * because it is static.
     */
    private static final List<ActivityController<MainActivity>> LAUNCHED = new ArrayList<>();

    /** Launches the main activity as Android would; closeAll() destroys those still open, so no playback outlives its test. */
    public static MainActivity launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        LAUNCHED.add(controller);
        return controller.get();
    }

    public static void closeAll() {
        for (ActivityController<MainActivity> controller : LAUNCHED) {
            // Only activities not yet destroyed are taken through pause, stop and destroy; one a
            // test destroyed itself is skipped.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        LAUNCHED.clear();
    }

    /** Runs the main looper and lets background work go on for about ms milliseconds. */
    public static void settle(long ms) {
        // The body always runs at least once, so even settle(0) gives one round; settle(100) gives
        // about five.
        long end = System.currentTimeMillis() + ms;
        do {
            // Alternates 20 ms of looper time with 20 ms of real sleep. Worker threads such as
            // network loads then progress, and the tasks they post to the main thread get run.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs until the deadline.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        // Drains whatever became due in the last round.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** A remote key as Android delivers it: to the top window (a dialog or the activity), then focus navigation if nothing took it. */
    public static void press(Activity activity, int keyCode) {
        // Leaves touch mode so focus and focus navigation behave as with a remote.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Window window = activity.getWindow();
        // The last showing dialog in Robolectric's list becomes the target window; with none, the
        // activity's window stays.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) window = dialog.getWindow();
        }
        // Only the return value of ACTION_DOWN decides whether the focus fallback runs.
        boolean handled = window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        window.getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // Only the four D-pad directions have a fallback; centre, back, menu and other keys map to
        // 0.
        int direction = keyCode == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View focused = window.getDecorView().findFocus();
        // Focus moves only when no window callback took the key and some view holds focus, as with
        // the framework's own fallback.
        if (!handled && direction != 0 && focused != null) {
            View next = focused.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
    }

    /** Android creates the surface of each SurfaceView once it is attached; Robolectric's holder only keeps the callbacks. */
    public static void createSurfaces(View view) {
        // CREATED.add returns false for a surface already announced, so a second call does not
        // fire surfaceCreated again. A view not yet attached is skipped and can be announced by a
        // later call.
        if (view instanceof SurfaceView && view.isAttachedToWindow() && CREATED.add(view)) {
            SurfaceView surfaceView = (SurfaceView) view;
            for (SurfaceHolder.Callback callback : Shadows.shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surfaceView.getHolder());
            }
        } else if (view instanceof ViewGroup) {
            // Recurses only into view groups.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Weak keys let destroyed views be collected along with their entries.
     */
    private static final Set<View> CREATED = Collections.newSetFromMap(new WeakHashMap<>());

    /** What the screen shows: the visible texts, focus and selection, open overlays and dialogs. */
    public static String screen(Activity activity) {
        StringBuilder sb = new StringBuilder();
        // The activity tree comes first. Each showing dialog follows under a "[dialog]" line,
        // indented by two spaces.
        dump(activity.getWindow().getDecorView(), sb, "");
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                sb.append("[dialog]\n");
                dump(dialog.getWindow().getDecorView(), sb, "  ");
            }
        }
        return sb.toString();
    }

    private static void dump(View view, StringBuilder sb, String indent) {
        // A view that is not visible is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String mark = (view.isFocused() ? " [focused]" : "") + (view.isSelected() ? " [selected]" : "");
        // Only views with a positive id get a resource entry name; the rest get "".
        String id = view.getId() > 0 && view.getResources() != null ? name(view) : "";
        // A TextView with no text but a hint prints the hint in parentheses; one with neither
        // prints nothing.
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || ((TextView) view).getHint() != null)) {
            TextView text = (TextView) view;
            sb.append(indent).append(text.getText().length() > 0 ? text.getText() : "(" + text.getHint() + ")").append(mark).append('\n');
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            sb.append(indent).append("[image ").append(id).append("]").append(mark).append('\n');
        } else if (!mark.isEmpty() || id.endsWith("Overlay") || id.endsWith("overlay") || id.endsWith("Minimal")) {
            sb.append(indent).append("<").append(id.isEmpty() ? view.getClass().getSimpleName() : id).append(">").append(mark).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are indented further only under a marked view, so the dump stays flat
            // except around focus and selection.
            for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), sb, indent + (mark.isEmpty() ? "" : "  "));
        }
    }

    private static String name(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
