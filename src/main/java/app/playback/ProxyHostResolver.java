package app.playback;

import d6.v_2;

import j$.util.concurrent.ConcurrentHashMap;

import java.util.List;

import app.network.ProxyTypeDetector;

/**
 * Probes the proxy type for a host and port. The host must be at index 0 and a decimal port at
 * index 1. A non-numeric port throws NumberFormatException.
 */
public final class ProxyHostResolver extends p5.i_2 implements u5.e_2 {
    public final List hostAndPort;

    public ProxyHostResolver(List list, n5.e_2 continuation) {
        super(2, continuation);
        this.hostAndPort = list;
    }

    @Override // u5.e_2
    public final Object j(Object scope, Object continuation) {
        return ((ProxyHostResolver) l((v_2) scope, (n5.e_2) continuation)).n(j5.k_2.a);
    }

    @Override
    public final n5.e_2 l(Object value, n5.e_2 continuation) {
        return new ProxyHostResolver(this.hostAndPort, continuation);
    }

    @Override
    public final Object n(Object result) {
        y6.a_2.E1(result);
        ConcurrentHashMap cache = ProxyTypeDetector.cache;
        return ProxyTypeDetector.detectType((String) this.hostAndPort.get(0), Integer.parseInt((String) this.hostAndPort.get(1)));
    }
}
