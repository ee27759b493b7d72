package proxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import app.epg.AppSettings;

/**
 * Holds the running mihomo proxy process and writes its configuration.
 */
public final class ProcessHolder {
    // The proxy process MihomoTask started, or null when none runs.
    public static Process process;
    // The thread of MihomoTask's loop that restarts that process, interrupted when the proxy is restarted.
    public static Thread loop;

    private ProcessHolder() {
    }

    /**
     * Writes config.yaml for mihomo: one local mixed (socks5 and http) port 10808, taking its
     * proxies from the proxy pool subscription (setting "youtube_proxy_url") and sending all
     * traffic through a group that selects from that pool.
     */
    public static void prepareConfig(File configFile) throws IOException {
        String poolUrl = AppSettings.proxyPoolUrl();
        if (poolUrl == null) {
            poolUrl = "";
        }
        String quotedUrl = "\"" + poolUrl.trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        String config = "mixed-port: 10808\n"
                + "allow-lan: false\n"
                + "mode: rule\n"
                + "log-level: info\n"
                + "proxy-providers:\n"
                + "  pool:\n"
                + "    type: http\n"
                + "    url: " + quotedUrl + "\n"
                + "    path: ./providers/pool.yaml\n"
                + "    interval: 3600\n"
                + "proxy-groups:\n"
                + "  - name: PROXY\n"
                + "    type: select\n"
                + "    use:\n"
                + "      - pool\n"
                + "rules:\n"
                + "  - MATCH,PROXY\n";
        File parent = configFile.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(configFile), StandardCharsets.UTF_8)) {
            writer.write(config);
        }
    }
}
