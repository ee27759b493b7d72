/*
 * Repairs DASH and XML manifest responses before the player parses them. After the call proceeds,
 * only URLs containing .mpd, .xml or .php whose Content-Type is not video or audio are examined.
 * Their body is read fully into memory and decoded. Text that looks like XML or an MPD has bare
 * ampersands escaped and is re-encoded with an explicit charset, while other text gets an
 * equivalent body rebuilt from the same bytes.
 */
package app.playback;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.io.CloseableKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

public final class ManifestCharsetInterceptor implements Interceptor {
    @Override // okhttp3.Interceptor
    public final Response intercept(Interceptor.Chain chain) {
        try {
            String contentType;
            Request request = chain.request();
            Response response = chain.proceed(request);
            String url = request.url().toString();
            // The match ignores case and looks anywhere in the URL, so a query string such as
            // "?f=x.xml" also qualifies.
            if (!StringsKt.contains(url, ".mpd", true) && !StringsKt.contains(url, ".xml", true) && !StringsKt.contains(url, ".php", true)) {
                return response;
            }
            String header = response.header("Content-Type", null);
            if (header != null) {
                contentType = header.toLowerCase(Locale.ROOT);
            } else {
                contentType = "";
            }
            // Media segments are passed through unread, so binary payloads are not buffered.
            if (StringsKt.contains(contentType, "video/", false) || StringsKt.contains(contentType, "audio/", false)) {
                return response;
            }
            ResponseBody body = response.body();
            if (body == null) {
                return response;
            }
            long contentLength = body.contentLength();
            // A body longer than an int can hold cannot fit in one byte array. An undeclared
            // length of -1 passes this check.
            if (contentLength > Integer.MAX_VALUE) {
                throw new IOException("Cannot buffer entire body for content length: "
                        + contentLength);
            }
            BufferedSource source = body.source();
            byte[] bytes;
            try {
                bytes = source.readByteArray();
            } catch (Throwable e) {
                // On a read failure the source is closed, with any close error added as
                // suppressed, and the original error is rethrown.
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(source, e);
                }
            }
            MediaType parsedType = null;
            CloseableKt.closeFinally(source, null);
            int length = bytes.length;
            // A declared length of 1200 with 1100 bytes read means a truncated body. A value of -1
            // means no length was declared and skips the check.
            if (contentLength != -1L && contentLength != length) {
                throw new IOException("Content-Length (" + contentLength + ") and stream length (" + length
                        + ") disagree");
            }
            Charset charset;
            // Without a declared charset the text is decoded as UTF-8. A declared charset such as
            // ISO-8859-1 is used instead.
            String text = new String(bytes, charset = body.contentType() != null ? body.contentType().charset(Charsets.UTF_8) : Charsets.UTF_8);
            Response.Builder builder;
            // The original source is already consumed, so even unchanged text needs a new body
            // built from the same bytes.
            if (!StringsKt.contains(text, "<?xml", true) && !StringsKt.contains(text, "<MPD", true)
                    && !StringsKt.contains(text, "dash:schema", true)) {
                MediaType mediaType = body.contentType();
                Buffer buffer = new Buffer();
                buffer.write(bytes, 0, bytes.length);
                long size = bytes.length;
                ResponseBody newBody = ResponseBody.create(buffer, mediaType, size);
                builder = response.newBuilder();
                builder.body(newBody);
            } else {
                // Escape bare ampersands that do not start an entity reference
                Pattern pattern = Pattern.compile("&(?!amp;|lt;|gt;|apos;|quot;|#\\d+;|#[xX][0-9a-fA-F]+;)");
                // Example: "a&b&amp;c" becomes "a&amp;b&amp;c". Numeric references such as "&#38;"
                // are kept.
                String escaped = pattern.matcher(text).replaceAll("&amp;");
                MediaType mediaType = body.contentType();
                if (mediaType != null) {
                    Charset declaredCharset = mediaType.charset(null);
                    if (declaredCharset == null) {
                        // A type such as "application/xml" becomes "application/xml;
                        // charset=utf-8", matching the UTF-8 the body was decoded with and is
                        // written in.
                        String withCharset = mediaType + "; charset=utf-8";
                        try {
                            // If parsing fails, parsedType stays null and the new body carries no
                            // media type.
                            parsedType = MediaType.get(withCharset);
                        } catch (IllegalArgumentException ignored) {
                        }
                        mediaType = parsedType;
                    } else {
                        // A declared charset is kept, so the text is re-encoded in the encoding it
                        // was decoded with.
                        charset = declaredCharset;
                    }
                }
                Buffer buffer = new Buffer();
                buffer.writeString(escaped, 0, escaped.length(), charset);
                // The size comes from the encoded buffer because escaping lengthens the text; each
                // replaced "&" adds four bytes.
                long size = buffer.size();
                ResponseBody newBody = ResponseBody.create(buffer, mediaType, size);
                builder = response.newBuilder();
                builder.body(newBody);
            }
            response = builder.build();
            return response;
        } catch (Throwable thrown) {
            // Checked exceptions, including the IOExceptions above, leave intercept unwrapped even
            // though its signature declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
