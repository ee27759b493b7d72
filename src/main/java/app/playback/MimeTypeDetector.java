package app.playback;

import d6.v_2;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.network.ProxyTypeDetector;

import k6.c0_2;
import k6.w_2;
import k6.x_2;
import k6.z_2;

/**
 * Sends a HEAD request to url and maps its Content-Type to an HLS or DASH mime type. The result is
 * null when neither matches.
 */
public final class MimeTypeDetector extends p5.i_2 implements u5.e_2 {
    public final v5.p_2 proxyConfig;
    public final String url;

    public MimeTypeDetector(String url, n5.e_2 continuation, v5.p_2 proxy) {
        super(2, continuation);
        this.url = url;
        this.proxyConfig = proxy;
    }

    @Override // u5.e_2
    public final Object j(Object scope, Object continuation) {
        return ((MimeTypeDetector) l((v_2) scope, (n5.e_2) continuation)).n(j5.k_2.a);
    }

    @Override
    public final n5.e_2 l(Object value, n5.e_2 continuation) {
        return new MimeTypeDetector(this.url, continuation, this.proxyConfig);
    }

    @Override
    public final Object n(Object result) {
        y6.a_2.E1(result);
        String mimeType = null;
        try {
            z_2 requestBuilder = new z_2();
            requestBuilder.e(this.url);
            requestBuilder.d("HEAD", null);
            l0.a_2 request = requestBuilder.b();
            w_2 clientBuilder = new w_2();
            TimeUnit unit = TimeUnit.SECONDS;
            v5.g_2.l(unit, "unit");
            // Both timeouts are five seconds, so an unresponsive server cannot hold up detection
            // for long.
            clientBuilder.t = l6.b_2.b(5L, unit);
            clientBuilder.u = l6.b_2.b(5L, unit);
            s6.k_2 dns = new s6.k_2(0);
            v5.g_2.d(dns, clientBuilder.k);
            clientBuilder.k = dns;
            if (((CharSequence) this.proxyConfig.f).length() > 0) {
                boolean startsWith = c6.j_2.t0((String) this.proxyConfig.f, "http", false);
                boolean startsWithSk = c6.j_2.t0((String) this.proxyConfig.f, "sk", false);
                List split = c6.j_2.r0(c6.j_2.v0((String) this.proxyConfig.f, "://"), new String[]{":"}, 0, 6);
                String host = (String) split.get(0);
                int port = Integer.parseInt((String) split.get(1));
                String defaultType = startsWith ? "http" : "socks";
                String proxyType = startsWithSk ? ProxyTypeDetector.detectType(host, port) : defaultType;
                Proxy.Type type = v5.g_2.d(proxyType, "http") ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
                Proxy proxy = new Proxy(type, new InetSocketAddress(host, port));
                v5.g_2.d(proxy, clientBuilder.l);
                clientBuilder.l = proxy;
            }
            // Only the header is needed, so the response is closed right after it is read.
            c0_2 response = new o6.j_2(new x_2(clientBuilder), request, false).e();
            String contentType = c0_2.a(response, "Content-Type");
            if (contentType != null) {
                String lowerCase = contentType.toLowerCase(Locale.ROOT);
                v5.g_2.k(lowerCase, "toLowerCase(...)");
                contentType = lowerCase;
            } else {
                contentType = "";
            }
            response.close();
            // HLS is checked first, so a type that contains both markers maps to HLS.
            if (c6.j_2.U(contentType, "mpegurl", false) || c6.j_2.U(contentType, "m3u8", false)) {
                mimeType = "application/x-mpegURL";
            } else if (c6.j_2.U(contentType, "dash", false) || c6.j_2.U(contentType, "mpd", false)) {
                mimeType = "application/dash+xml";
            }
        } catch (Exception ignored) {
        }
        return mimeType;
    }
}
