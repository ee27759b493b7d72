/*
 * Routes every connection through one fixed proxy host and port, choosing HTTP or SOCKS on each
 * request.
 */
package app.playback;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import app.network.ProxyTypeDetector;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ProxyConfigSelector extends ProxySelector {
    /**
     * When true, the type is probed through ProxyTypeDetector on each select call instead of taken
     * from useHttp.
     */
    public final boolean resolveLocally;
    public final String proxyHost;
    public final int proxyPort;
    public final boolean useHttp;

    public ProxyConfigSelector(boolean useHttp, boolean resolveLocally, String proxyHost, int proxyPort) {
        this.useHttp = useHttp;
        this.resolveLocally = resolveLocally;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    @Override // java.net.ProxySelector
    public final void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    }

    @Override // java.net.ProxySelector
    public final List select(URI uri) {
        String defaultType = this.useHttp ? "http" : "socks";
        String proxyType = this.resolveLocally ? ProxyTypeDetector.detectType(this.proxyHost, this.proxyPort) : defaultType;
        // Any detected type other than "http" maps to SOCKS.
        Proxy.Type type = Intrinsics.areEqual(proxyType, "http") ? Proxy.Type.HTTP : Proxy.Type.SOCKS;
        Proxy proxy = new Proxy(type, new InetSocketAddress(this.proxyHost, this.proxyPort));
        // The list always holds this single proxy with no direct fallback, whatever the URI.
        return CollectionsKt.listOf(proxy);
    }
}
