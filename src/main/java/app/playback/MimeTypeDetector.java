/*
 * Runs as a coroutine body that probes a URL with an HTTP HEAD request and maps its Content-Type
 * to a stream MIME type. Each run builds a fresh OkHttp client with 5-second connect and read
 * timeouts. That client is routed through a proxy when the shared proxy string is non-empty. The
 * result is "application/x-mpegURL", "application/dash+xml", or null for any other type or any
 * failure.
 */
package app.playback;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.network.ProxyTypeDetector;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class MimeTypeDetector extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Held as a shared reference, so the proxy string is read when the coroutine runs, not when it
     * is created.
     */
    public final Ref.ObjectRef<String> proxyConfig;
    public final String url;

    public MimeTypeDetector(String url, Continuation continuation, Ref.ObjectRef<String> proxy) {
        super(2, continuation);
        this.url = url;
        this.proxyConfig = proxy;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((MimeTypeDetector) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Each new instance shares the URL and the same proxy reference.
        return new MimeTypeDetector(this.url, continuation, this.proxyConfig);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        String mimeType = null;
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(this.url);
            requestBuilder.method("HEAD", null);
            Request request = requestBuilder.build();
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            TimeUnit unit = TimeUnit.SECONDS;
            clientBuilder.connectTimeout(5L, unit);
            clientBuilder.readTimeout(5L, unit);
            clientBuilder.dns(Dns.SYSTEM);
            if (this.proxyConfig.element.length() > 0) {
                // The prefix checks are case-sensitive, so only lower-case prefixes match.
                boolean isHttp = StringsKt.startsWith(this.proxyConfig.element, "http", false);
                boolean isSk = StringsKt.startsWith(this.proxyConfig.element, "sk", false);
                List hostAndPort = ProxyTypeDetector.hostAndPort(this.proxyConfig.element);
                String host = (String) hostAndPort.get(0);
                int port = Integer.parseInt((String) hostAndPort.get(1));
                String defaultType = isHttp ? "http" : "socks";
                // A string starting with "sk" has its type probed by ProxyTypeDetector. Otherwise
                // "http…" gives an HTTP proxy and any other prefix a SOCKS one.
                String proxyType = isSk ? ProxyTypeDetector.detectType(host, port) : defaultType;
                Proxy.Type type = Intrinsics.areEqual(proxyType, "http") ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
                Proxy proxy = new Proxy(type, new InetSocketAddress(host, port));
                clientBuilder.proxy(proxy);
            }
            Response response = clientBuilder.build().newCall(request).execute();
            String contentType = response.header("Content-Type", null);
            if (contentType != null) {
                String lowerCase = contentType.toLowerCase(Locale.ROOT);
                contentType = lowerCase;
            } else {
                contentType = "";
            }
            // The response is closed before matching, since only the header is needed.
            response.close();
            // HLS is checked first. For example, "application/vnd.apple.mpegurl" gives
            // "application/x-mpegURL", while "application/dash+xml" falls through to the DASH
            // branch.
            if (StringsKt.contains(contentType, "mpegurl", false) || StringsKt.contains(contentType, "m3u8", false)) {
                mimeType = "application/x-mpegURL";
            } else if (StringsKt.contains(contentType, "dash", false) || StringsKt.contains(contentType, "mpd", false)) {
                mimeType = "application/dash+xml";
            }
        } catch (Exception ignored) {
        }
        return mimeType;
    }
}
