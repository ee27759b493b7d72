/*
 * Writes the preferences MainActivity reads at start, pointing one subscription and one EPG source
 * at base and the pool setting at pool, and copies the proxy binary from stubs/mihomo into the
 * directory the app uses for native libraries.
 */
package com.brivetor.tvplayer;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Settings as a user would have made them, written before the app starts, and the mihomo stand-in put where Android installs native binaries. */
final class Session {
    static void configure(Context app, String base, String pool) throws Exception {
        String list = base + "/playlist.m3u";
        String epg = base + "/epg.xml.gz";
        // commit() writes synchronously, so the values are stored before the activity is built.
        app.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE).edit()
                .putString("subscriptions_json", "[{\"name\":\"示例\",\"url\":\"" + list + "\"}]")
                .putString("active_subscriptions_json", "[\"" + list + "\"]")
                .putString("epg_sources_json", "[{\"name\":\"示例EPG\",\"url\":\"" + epg + "\"}]")
                .putString("active_epg_url", epg)
                .putString("youtube_proxy_url", pool)
                .commit();
        // REPLACE_EXISTING below lets each test overwrite the copy, and the execute bit is needed
        // for the file to be started as a process.
        File libs = new File(app.getFilesDir(), "../lib");
        libs.mkdirs();
        File binary = new File(libs, "libmihomo.so");
        Files.copy(new File("stubs/mihomo/libmihomo.so").toPath(), binary.toPath(), StandardCopyOption.REPLACE_EXISTING);
        binary.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = libs.getCanonicalPath();
    }
}
