package app.playback;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.regex.Pattern;

import k6.b0_2;
import k6.c0_2;
import k6.d0_2;
import k6.e0_2;
import k6.s_2;
import k6.t_2;
import k6.u_2;
import k6.v_2;

/**
 * Rebuilds manifest-like responses so that bare ampersands become valid XML entities.
 */
public final class ManifestCharsetInterceptor implements t_2 {
    @Override // k6.t_2
    public final c0_2 a(p6.f_2 chain) {
        try {
            String str;
            l0.a_2 request = chain.e;
            c0_2 response = chain.b(request);
            String url = ((s_2) request.b).h;
            // Only URLs that match one of these three checks are touched. Every other response
            // passes through unchanged.
            if (!c6.j_2.U(url, ".mpd", true) && !c6.j_2.U(url, ".xml", true) && !c6.j_2.U(url, ".php", true)) {
                return response;
            }
            String header = c0_2.a(response, "Content-Type");
            if (header != null) {
                str = header.toLowerCase(Locale.ROOT);
                v5.g_2.k(str, "toLowerCase(...)");
            } else {
                str = "";
            }
            // Media content types pass through without their bodies being buffered.
            if (c6.j_2.U(str, "video/", false) || c6.j_2.U(str, "audio/", false)) {
                return response;
            }
            e0_2 body = response.s;
            if (body == null) {
                return response;
            }
            d0_2 realBody = (d0_2) body;
            long contentLength = realBody.n;
            // The whole body is read into one byte array, so a declared length above
            // Integer.MAX_VALUE cannot fit.
            if (contentLength > 2147483647L) {
                throw new IOException(android.support.v4.media.c_2.p("Cannot buffer entire body for content length: ",
                        contentLength));
            }
            w6.i_2 source = realBody.o;
            byte[] bytes;
            try {
                bytes = source.q();
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    y6.a_2.I(source, e);
                }
            }
            v_2 parsedType = null;
            // The source is closed on both the failure and the success path before the bytes are
            // used.
            y6.a_2.I(source, null);
            int length = bytes.length;
            // -1 means no length was declared. Otherwise the declared and read lengths must match.
            if (contentLength != -1L && contentLength != length) {
                throw new IOException("Content-Length (" + contentLength + ") and stream length (" + length
                        + ") disagree");
            }
            Charset charset;
            String text = new String(bytes, charset = c6.a_2.a);
            b0_2 builder;
            // The original body stream is already consumed, so even content without these markers
            // gets a fresh body built from the same bytes.
            if (!c6.j_2.U(text, "<?xml", true) && !c6.j_2.U(text, "<MPD", true)
                    && !c6.j_2.U(text, "dash:schema", true)) {
                v_2 mediaType = body.a();
                w6.g_2 buffer = new w6.g_2();
                buffer.write(bytes, 0, bytes.length);
                long size = bytes.length;
                d0_2 newBody = new d0_2(size, mediaType, buffer);
                builder = response.b();
                builder.g = newBody;
            } else {
                // Escape bare ampersands that do not start an entity reference
                Pattern pattern = Pattern.compile("&(?!amp;|lt;|gt;|apos;|quot;|#\\d+;|#[xX][0-9a-fA-F]+;)");
                // Example: "a&b&amp;c" becomes "a&amp;b&amp;c". Numeric references such as "&#38;"
                // are kept.
                String escaped = pattern.matcher(text).replaceAll("&amp;");
                v_2 mediaType = body.a();
                if (mediaType != null) {
                    Charset declaredCharset = mediaType.a(null);
                    // Without a declared charset, utf-8 is appended to the type. If that does not
                    // parse, the new body has a null media type.
                    if (declaredCharset == null) {
                        Pattern mediaTypePattern = v_2.c;
                        String withCharset = mediaType + "; charset=utf-8";
                        try {
                            parsedType = u_2.f(withCharset);
                        } catch (IllegalArgumentException ignored) {
                        }
                        mediaType = parsedType;
                    } else {
                        charset = declaredCharset;
                    }
                }
                w6.g_2 buffer = new w6.g_2();
                buffer.E(escaped, 0, escaped.length(), charset);
                // The size is taken from the encoded buffer, because each escaped "&" adds four
                // characters.
                long size = buffer.n;
                d0_2 newBody = new d0_2(size, mediaType, buffer);
                builder = response.b();
                builder.g = newBody;
            }
            response = builder.a();
            return response;
        } catch (Throwable thrown) {
            // Checked exceptions such as the IOException above propagate unwrapped, even though
            // the method does not declare them.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
