/*
 * Runs as a coroutine body that probes the proxy type at a host and port, returning
 * ProxyTypeDetector's type string as its result.
 */
package app.playback;

import java.util.List;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import app.network.ProxyTypeDetector;

public final class ProxyHostResolver extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Element 0 is the host and element 1 the port as decimal text; further entries are ignored.
     */
    public final List<String> hostAndPort;

    public ProxyHostResolver(List<String> list, Continuation continuation) {
        super(2, continuation);
        this.hostAndPort = list;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((ProxyHostResolver) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        // Each created instance keeps the same list.
        return new ProxyHostResolver(this.hostAndPort, continuation);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        // A non-numeric port throws NumberFormatException, which fails the coroutine.
        return ProxyTypeDetector.detectType(this.hostAndPort.get(0), Integer.parseInt(this.hostAndPort.get(1)));
    }
}
