package bridge;

import android.util.Log;

import java.util.Iterator;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import script.ScriptManager;

/**
 * The HttpBridge object that scripts run by ScriptManager see. Each call runs synchronously over
 * ScriptManager.httpClient and returns the response body as text, or "" when the request fails.
 */
public final class HttpBridge {
    public final int kind;

    public HttpBridge(int kind) {
        this.kind = kind;
    }

    public final String get(String url) {
        return get(url, null);
    }

    // headersJson is a JSON object of header names to values, e.g. {"Referer":"https://a.b/"}.
    public final String get(String url, String headersJson) {
        try {
            Request.Builder builder = new Request.Builder().url(url);
            addHeaders(builder, headersJson);
            return execute(builder.build());
        } catch (Exception e) {
            Log.e("HttpBridge", "GET failed: " + url, e);
            return "";
        }
    }

    // A body that looks like JSON is sent as JSON, anything else as a form.
    public final String post(String url, String body) {
        try {
            String text = body == null ? "" : body;
            String trimmed = text.trim();
            String contentType = trimmed.startsWith("{") || trimmed.startsWith("[") ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded; charset=utf-8";
            Request request = new Request.Builder().url(url).post(RequestBody.create(text, MediaType.parse(contentType))).build();
            return execute(request);
        } catch (Exception e) {
            Log.e("HttpBridge", "POST failed: " + url, e);
            return "";
        }
    }

    private static void addHeaders(Request.Builder builder, String headersJson) throws Exception {
        if (headersJson == null || headersJson.trim().length() == 0) {
            return;
        }
        JSONObject headers = new JSONObject(headersJson);
        Iterator<String> names = headers.keys();
        while (names.hasNext()) {
            String name = names.next();
            builder.header(name, headers.optString(name));
        }
    }

    private static String execute(Request request) throws Exception {
        Response response = ScriptManager.httpClient.newCall(request).execute();
        try {
            ResponseBody body = response.body();
            return body != null ? body.string() : "";
        } finally {
            response.close();
        }
    }
}
