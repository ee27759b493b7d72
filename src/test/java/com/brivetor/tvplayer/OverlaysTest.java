package com.brivetor.tvplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import app.channels.GridAdapter;
import app.channels.MenuItem;
import com.brivetor.tvplayer.mybox.R;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {
    @After
    public void close() {
        // Destroys the activities started by Host.launch; the weather test's first activity is
        // built directly and destroyed inside the test.
        Host.closeAll();
    }

    @Test
    public void clockShowsMinuteAndSpeedFollowsByteCounterAndOverlaysFollowSettings() {
        // Committed before launch so the activity starts with speed shown and time/weather hidden.
        RuntimeEnvironment.getApplication().getSharedPreferences("iptv_settings", Context.MODE_PRIVATE).edit()
                .putBoolean("show_network_speed", true).putBoolean("show_time_weather", false).commit();
        // A non-zero starting count, so the first tick measures only the bytes added below.
        ShadowTrafficStats.setTotalRxBytes(1000);
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // The clock is accepted as either the minute read before launch or the one after, so
        // crossing a minute boundary during launch still passes.
        String before = minute.format(new Date());
        MainActivity activity = Host.launch();
        String clock = activity.tvTime.getText().toString();
        assertTrue(clock, clock.equals(before) || clock.equals(minute.format(new Date())));
        View timeWeather = activity.findViewById(R.id.time_weather_overlay);
        assertEquals(View.VISIBLE, activity.tvNetworkSpeed.getVisibility());
        assertEquals(View.GONE, timeWeather.getVisibility());

        // Each one-second tick adds received[i] bytes to the counter. 1048576 bytes show 1.0 MB/s,
        // 1023 stay in bytes, 1024 become 1.0 KB/s and no growth gives 0 B/s. The unit therefore
        // changes at 1024 and each reading is the growth over one second.
        int[] received = {1024 * 1024, 1023, 1024, 0};
        String[] shown = {"1.0 MB/s", "1023 B/s", "1.0 KB/s", "0 B/s"};
        int total = 1000;
        for (int i = 0; i < received.length; i++) {
            // total accumulates, so the counter only ever rises.
            ShadowTrafficStats.setTotalRxBytes(total += received[i]);
            // Moves the looper clock by one second so the periodic update runs once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(shown[i], activity.tvNetworkSpeed.getText().toString());
        }

        // The menu toggles show or hide the overlays at once.
        menu(activity, 0, "menu_show_speed");
        menu(activity, 0, "menu_show_time_weather");
        assertEquals(View.GONE, activity.tvNetworkSpeed.getVisibility());
        assertEquals(View.VISIBLE, timeWeather.getVisibility());
    }

    /** Chooses the entry with this key on the menu level, as a click on the settings grid does. */
    static void menu(MainActivity activity, int level, String key) {
        // Fills rvSettings with that level's grid and calls its click listener directly. A key
        // missing from the level chooses nothing, so it surfaces only as a failed visibility
        // assert.
        activity.showMenu(level, null);
        GridAdapter grid = (GridAdapter) activity.rvSettings.getAdapter();
        for (int i = 0; i < grid.items.size(); i++) {
            if (((MenuItem) grid.items.get(i)).key.equals(key)) grid.itemClickListener.invoke(i, grid.items.get(i));
        }
    }

    @Test
    public void weatherTextFromGeolocationAndWeatherAnswersWithHttpsFallback() throws Exception {
        List<String> requests = new CopyOnWriteArrayList<>();
        // A one-element array, so the answer lambda reads the value the test changes later.
        String[] weather = {"☀️ 晴 +21°C"};
        // Requests whose target starts with /json get a success answer naming the city; every
        // other target gets the weather text.
        ServerSocket http = serve(new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1")), requests,
                target -> target.startsWith("/json") ? "{\"status\":\"success\",\"city\":\"杭州\"}" : weather[0]);
        ServerSocket https = serve(UpdateTest.context().getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1")),
                requests, target -> "杭州: ⛅️ 多云 +19°C");
        SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
        // The default factory is global to the JVM, hence the save here and the restore in
        // finally.
        HttpsURLConnection.setDefaultSSLSocketFactory(UpdateTest.context().getSocketFactory());
        try {
            ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
            Host.settle(1000);
            // The city and the weather text are joined by two spaces.
            assertEquals("杭州  ☀️ 晴 +21°C", first.get().tvWeather.getText().toString());
            // Both exact request lines, method and target, must be in the log.
            assertTrue(requests.toString(), requests.contains("GET /json?lang=zh-CN") && requests.contains("GET /?format=%c+%C+%t&lang=zh-cn"));
            // Not launched through Host.launch, so it is destroyed here.
            first.pause().stop().destroy();

            // An error page over HTTP: the HTTPS answer (from a server whose certificate is trusted) is shown instead.
            weather[0] = "<html>Error</html>";
            // The same servers are reused; only the plain-HTTP weather answer has changed.
            MainActivity second = Host.launch();
            Host.settle(1000);
            assertEquals("杭州: ⛅️ 多云 +19°C", second.tvWeather.getText().toString());
            // The HTTPS request uses a different format string from the plain one.
            assertTrue(requests.toString(), requests.contains("GET /?format=%l:+%c+%C+%t&lang=zh-cn"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(saved);
            http.close();
            https.close();
        }
    }

    /** A bare HTTP server: the JDK's HttpServer rejects wttr.in's raw "%c" in the query, which the real host takes. */
    private static ServerSocket serve(ServerSocket socket, List<String> requests, Function<String, String> answer) {
        // A single thread serves one connection at a time until the socket is closed. accept()
        // then throws, and the loop condition ends it.
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket s = socket.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    String line = in.readLine();
                    // Reads and drops header lines up to the blank line; a request body is never
                    // read.
                    for (String h = line; h != null && !h.isEmpty(); h = in.readLine()) { }
                    // The target is the second token of the request line, e.g. /json?lang=zh-CN.
                    String target = line.split(" ")[1];
                    // The request line without the protocol, e.g. "GET /json?lang=zh-CN", which is
                    // the form the asserts compare.
                    requests.add(line.substring(0, line.lastIndexOf(' ')));
                    byte[] body = answer.apply(target).getBytes(StandardCharsets.UTF_8);
                    // A minimal HTTP/1.0 reply with Content-Length; try-with-resources closes the
                    // connection after the body.
                    s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    s.getOutputStream().write(body);
                } catch (Exception e) {
                    // closed, or a client that gave up
                }
            }
        });
        // A daemon thread, so a server left open does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        return socket;
    }
}
