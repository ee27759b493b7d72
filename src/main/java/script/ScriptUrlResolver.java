/*
 * Splits a URL of the form script-location.js/id and returns the play URL the script produces. If
 * the URL does not match or resolution throws, it returns the URL unchanged. create copies url
 * into a fresh instance, and invoke runs that instance at once.
 */
package script;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

public final class ScriptUrlResolver extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String url;

    public ScriptUrlResolver(String url, Continuation continuation) {
        super(2, continuation);
        this.url = url;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((ScriptUrlResolver) create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new ScriptUrlResolver(this.url, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the coroutine was resumed with a failure.
        ResultKt.throwOnFailure(obj);

        String url = this.url;
        try {
            // Splits "<script url>.js/<id>" into the script location and the id passed to the script.
            final Pattern pattern = Pattern.compile("^(https?://.*?\\.js|local://.*?\\.js|file://.*?\\.js)/(.*)$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

            final Matcher matcher = pattern.matcher(url);

            if (matcher.find(0)) {
                return ScriptManager.resolvePlayUrl(matcher.group(1), matcher.group(2));
            }
            return url;
        } catch (Exception e) {
            // Any exception, including a failed file read or an unset appContext, is logged and
            // the original URL is returned.
            Log.e("ScriptManager", "Failed to resolve script URL: " + url, e);
            return url;
        }
    }
}
