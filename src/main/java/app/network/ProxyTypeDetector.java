package app.network;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.text.StringsKt;

/**
 * Tells whether a proxy port speaks SOCKS5 or HTTP. A SOCKS5 greeting (version 5, one method, no
 * authentication) is sent; a reply starting with 0x05 means "socks", anything else (or a failure)
 * means "http". Answers from a reachable port are cached per "host:port".
 */
public final class ProxyTypeDetector {
    public static final ConcurrentHashMap<String, String> cache = new ConcurrentHashMap<>();

    private ProxyTypeDetector() {
    }

    /**
     * Host and port of a proxy address such as "http://host:port". Without a port, http proxies
     * take 80 and the others 1080.
     */
    public static List<String> hostAndPort(String proxyUrl) {
        List<String> parts = StringsKt.split(StringsKt.substringAfter(proxyUrl, "://", proxyUrl), new String[]{":"}, false, 0);
        if (parts.size() > 1) {
            return parts;
        }
        return Arrays.asList(parts.get(0), proxyUrl.startsWith("http") ? "80" : "1080");
    }

    public static String detectType(String host, int port) {
        String key = host + ":" + port;
        String cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        String type = "http";
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 3000);
            socket.setSoTimeout(3000);
            OutputStream out = socket.getOutputStream();
            out.write(new byte[]{0x05, 0x01, 0x00});
            out.flush();
            InputStream in = socket.getInputStream();
            if (in.read() == 0x05) {
                type = "socks";
            }
            cache.put(key, type);
        } catch (Exception ignored) {
            // Not cached: the proxy may come up later.
        }
        return type;
    }
}
