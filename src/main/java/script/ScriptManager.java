package script;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import bridge.HttpBridge;

import c6.j_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import k6.c0_2;
import k6.e0_2;
import k6.w_2;
import k6.x_2;
import k6.z_2;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.ScriptableObject;

import v5.g_2;

public final class ScriptManager {
    public static Context appContext;
    public static final x_2 httpClient;

    static {
        w_2 builder = new w_2();

        Long secondsTimeout = 10L;
        TimeUnit unit = TimeUnit.SECONDS;
        g_2.l(unit, "unit");
        builder.t = l6.b_2.b(secondsTimeout, unit);
        builder.u = l6.b_2.b(secondsTimeout, unit);
        httpClient = new x_2(builder);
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
        String result = "";
        if (j_2.t0(scriptUrl, "local://", false)) {
            String relativePath = j_2.v0(scriptUrl, "local://");
            File jsDir = new File(Environment.getExternalStorageDirectory(), "摸鱼TV/js");
            scriptFile = new File(jsDir, relativePath);
        } else if (j_2.t0(scriptUrl, "file://", false)) {
            String filePath = j_2.v0(scriptUrl, "file://");
            scriptFile = new File(filePath);
        } else {
            Context context = appContext;
            g_2.i(context);
            File filesDir = context.getFilesDir();
            File scriptsDir = new File(filesDir, "scripts");
            if (!scriptsDir.exists()) {
                scriptsDir.mkdirs();
            }
            StringBuilder sb = new StringBuilder();
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] utf8Bytes = scriptUrl.getBytes(c6.a_2.a);
            g_2.k(utf8Bytes, "getBytes(...)");

            byte[] digest = messageDigest.digest(utf8Bytes);
            g_2.i(digest);
            StringBuilder hexString = new StringBuilder();
            hexString.append((CharSequence) "");
            int byteCount = 0;
            for (byte digestByte : digest) {
                if (++byteCount > 1) {
                    hexString.append((CharSequence) "");
                }
                String formatted = String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(digestByte)}, 1));
                g_2.k(formatted, "format(...)");

                hexString.append((CharSequence) formatted);
            }
            hexString.append((CharSequence) "");

            String hashFileName = hexString.toString();
            g_2.k(hashFileName, "toString(...)");
            String fileName = sb.append(hashFileName).append(".js").toString();

            scriptFile = new File(scriptsDir, fileName);
            try {
                z_2 requestBuilder = new z_2();
                requestBuilder.e(scriptUrl);

                l0.a_2 request = requestBuilder.b();
                x_2 client = httpClient;
                o6.j_2 call = new o6.j_2(client, request, false);
                c0_2 response = call.e();
                int responseCode = response.p;
                if (200 <= responseCode && responseCode < 300) {
                    e0_2 responseBody = response.s;
                    String body = responseBody != null ? responseBody.b() : null;
                    if (body == null) {
                        body = "";
                    }
                    if (body.length() > 0) {
                        Charset charset = c6.a_2.a;
                        g_2.l(charset, "charset");

                        byte[] responseBytes = body.getBytes(charset);
                        g_2.k(responseBytes, "getBytes(...)");

                        y6.a_2.M1(scriptFile, responseBytes);
                    }
                }
            } catch (Exception e) {
                Log.e("ScriptManager", "Failed to download script, using cache if exists", e);
            }
        }

        if (scriptFile.exists()) {
            Charset charset2 = c6.a_2.a;
            g_2.l(charset2, "charset");

            InputStreamReader fileReader = new InputStreamReader(new FileInputStream(scriptFile), charset2);
            String scriptContent;
            try {
                scriptContent = y6.a_2.j1(fileReader);
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    y6.a_2.I(fileReader, e);
                }
            }
            y6.a_2.I(fileReader, null);
            try {
                org.mozilla.javascript.Context rhinoContext = org.mozilla.javascript.Context.enter();
                rhinoContext.setOptimizationLevel(-1);
                rhinoContext.setLanguageVersion(200);
                rhinoContext.setClassShutter(new ClassShutter() {
                    @Override
                    public boolean visibleToScripts(String fullClassName) {
                        return isScriptVisibleClass(fullClassName);
                    }
                });
                ScriptableObject scope = rhinoContext.initStandardObjects();
                ScriptableObject.putProperty(scope, "HttpBridge", org.mozilla.javascript.Context.javaToJS(new HttpBridge(0), scope));
                rhinoContext.evaluateString(scope, scriptContent, "Script", 1, null);
                // The id is passed as an argument so it is never parsed as script source.
                Object jsResponse = ScriptableObject.callMethod(rhinoContext, scope, "getPlayUrl", new Object[]{videoId});
                String jsResult = org.mozilla.javascript.Context.toString(jsResponse);
                org.mozilla.javascript.Context.exit();

                g_2.i(jsResult);
                return jsResult;
            } catch (Exception e2) {
                Log.e("ScriptManager", "JS Error", e2);
                org.mozilla.javascript.Context.exit();
            }
        }

        return result;
    }
}
