package app.channels;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;

/**
 * Loads one channel logo: downloads it, decodes it, caches it in BitmapCache.logoCache and shows it
 * on the main thread, but only while the view is still bound to the same URL (its tag).
 */
public final class LogoLoadTask extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String url;
    public final ImageView view;

    public LogoLoadTask(String url, ImageView view, Continuation continuation) {
        super(2, continuation);
        this.url = url;
        this.view = view;
    }

    @Override // Function2
    public final Object invoke(Object scope, Object continuation) {
        return ((LogoLoadTask) create(scope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new LogoLoadTask(this.url, this.view, continuation);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        String url = this.url;
        ImageView view = this.view;
        Bitmap bitmap;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            InputStream inputStream = conn.getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Throwable t) {
                CloseableKt.closeFinally(inputStream, t);
                throw t;
            }
            CloseableKt.closeFinally(inputStream, null);
            conn.disconnect();
        } catch (Exception e) {
            Log.w("LogoLoadTask", "Logo load failed: " + url + ": " + e.getMessage());
            return Unit.INSTANCE;
        }
        // An undecodable image is not cached, so a later bind tries again.
        if (bitmap == null) {
            return Unit.INSTANCE;
        }
        // The cache is read by the adapter on the main thread, so it is written there too.
        new Handler(Looper.getMainLooper()).post(() -> {
            BitmapCache.logoCache.put(url, bitmap);
            // The row may have been rebound to another channel while the logo loaded.
            if (url.equals(view.getTag())) {
                view.setImageBitmap(bitmap);
                view.setVisibility(View.VISIBLE);
            }
        });
        return Unit.INSTANCE;
    }
}
