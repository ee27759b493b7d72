package script;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import bridge.HttpBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.ScriptableObject;

import kotlin.jvm.internal.Intrinsics;

public final class ScriptManager {
    public static Context appContext;
    public static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Both connect and read give up after 10 seconds, so a stalled download throws and falls
        // back to the cached copy.
        TimeUnit unit = TimeUnit.SECONDS;
        builder.connectTimeout(10L, unit);
        builder.readTimeout(10L, unit);
        httpClient = builder.build();
    }

    // Scripts may only see the HttpBridge they are given and plain value types.
    private static boolean isScriptVisibleClass(String className) {
        return className.equals(HttpBridge.class.getName())
                || className.equals("java.lang.String")
                || className.equals("java.lang.Boolean")
                || className.equals("java.lang.Character")
                || className.equals("java.lang.Byte")
                || className.equals("java.lang.Short")
                || className.equals("java.lang.Integer")
                || className.equals("java.lang.Long")
                || className.equals("java.lang.Float")
                || className.equals("java.lang.Double");
    }

    // Loads the script (local, file or downloaded and cached under the MD5 of its URL) and returns what its getPlayUrl yields.
    public static final String resolvePlayUrl(String scriptUrl, String videoId) throws IOException, NoSuchAlgorithmException {
        File scriptFile;
        // This stays empty and is returned whenever no script file exists or the script fails.
        String result = "";
        if (StringsKt.startsWith(scriptUrl, "local://", false)) {
            String relativePath = StringsKt.substringAfter(scriptUrl, "local://", scriptUrl);
            File jsDir = new File(Environment.getExternalStorageDirectory(), "摸鱼TV/js");
            scriptFile = new File(jsDir, relativePath);
        } else if (StringsKt.startsWith(scriptUrl, "file://", false)) {
            String filePath = StringsKt.substringAfter(scriptUrl, "file://", scriptUrl);
            scriptFile = new File(filePath);
        } else {
            Context context = appContext;
            // appContext is needed only here; if it was never set, checkNotNull throws a
            // NullPointerException before any download.
            Intrinsics.checkNotNull(context);
            File filesDir = context.getFilesDir();
            File scriptsDir = new File(filesDir, "scripts");
            if (!scriptsDir.exists()) {
                scriptsDir.mkdirs();
            }
            // The cache name is the lowercase hex MD5 of the URL's UTF-8 bytes plus ".js". The
            // same URL always maps to the same file, and the 16 digest bytes give 32 characters.
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] utf8Bytes = scriptUrl.getBytes(Charsets.UTF_8);

            byte[] digest = messageDigest.digest(utf8Bytes);
            Intrinsics.checkNotNull(digest);
            StringBuilder hexString = new StringBuilder();
            for (byte digestByte : digest) {
                hexString.append(String.format("%02x", digestByte));
            }
            String fileName = hexString.append(".js").toString();

            scriptFile = new File(scriptsDir, fileName);
            try {
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(scriptUrl);

                Request request = requestBuilder.build();
                // The script is fetched on every call, even when a cached copy exists, and execute
                // blocks the calling thread until a response arrives or a timeout fires.
                Response response = httpClient.newCall(request).execute();
                int responseCode = response.code();
                // Only a 2xx response with a non-empty body replaces the cache; an error status or
                // an empty body leaves any earlier copy in place.
                if (200 <= responseCode && responseCode < 300) {
                    ResponseBody responseBody = response.body();
                    String body = responseBody != null ? responseBody.string() : null;
                    if (body == null) {
                        body = "";
                    }
                    if (body.length() > 0) {
                        Charset charset = Charsets.UTF_8;
                        byte[] responseBytes = body.getBytes(charset);

                        FilesKt.writeBytes(scriptFile, responseBytes);
                    }
                }
            } catch (Exception e) {
                // Network and write failures are logged and swallowed, so the cached file, if any,
                // is still used.
                Log.e("ScriptManager", "Failed to download script, using cache if exists", e);
            }
        }

        if (scriptFile.exists()) {
            Charset charset2 = Charsets.UTF_8;
            // The whole file is read as UTF-8 text. The reader is closed on both the success and
            // the failure path, and a read failure propagates to the caller.
            InputStreamReader fileReader = new InputStreamReader(new FileInputStream(scriptFile), charset2);
            String scriptContent;
            try {
                scriptContent = TextStreamsKt.readText(fileReader);
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(fileReader, e);
                }
            }
            CloseableKt.closeFinally(fileReader, null);
            try {
                org.mozilla.javascript.Context rhinoContext = org.mozilla.javascript.Context.enter();
                // Level -1 runs the script in interpreted mode, without generating classes at
                // runtime.
                rhinoContext.setOptimizationLevel(-1);
                rhinoContext.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
                // The class shutter limits the Java classes the script can reach to those
                // isScriptVisibleClass accepts.
                rhinoContext.setClassShutter(new ClassShutter() {
                    @Override
                    public boolean visibleToScripts(String fullClassName) {
                        return isScriptVisibleClass(fullClassName);
                    }
                });
                ScriptableObject scope = rhinoContext.initStandardObjects();
                // The only Java object placed in scope is a new HttpBridge under the global name
                // HttpBridge. The script must define a global getPlayUrl, or callMethod throws and
                // the error path leaves the result as "".
                ScriptableObject.putProperty(scope, "HttpBridge", org.mozilla.javascript.Context.javaToJS(new HttpBridge(0), scope));
                rhinoContext.evaluateString(scope, scriptContent, "Script", 1, null);
                // The id is passed as an argument so it is never parsed as script source.
                Object jsResponse = ScriptableObject.callMethod(rhinoContext, scope, "getPlayUrl", new Object[]{videoId});
                // The return value is converted by JavaScript string rules, so undefined becomes
                // "undefined" and the number 5 becomes "5".
                String jsResult = org.mozilla.javascript.Context.toString(jsResponse);
                // exit pairs with the enter above and releases the context from this thread; the
                // catch path calls it as well.
                org.mozilla.javascript.Context.exit();

                Intrinsics.checkNotNull(jsResult);
                return jsResult;
            } catch (Exception e2) {
                Log.e("ScriptManager", "JS Error", e2);
                org.mozilla.javascript.Context.exit();
            }
        }

        // Reached when the file is missing or the script failed, so the caller gets "".
        return result;
    }
}
