package app.util;

import java.nio.charset.StandardCharsets;

public abstract class UrlUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Makes a typed-in URL acceptable to HttpURLConnection: surrounding blanks are trimmed, and
     * spaces, control characters and non-ASCII characters are percent-encoded as UTF-8. Everything
     * else, including existing %XX escapes, is left as it is, so a valid URL comes back unchanged.
     */
    public static String prepareUrl(String url) {
        String trimmed = url.trim();
        StringBuilder sb = new StringBuilder(trimmed.length());
        int i = 0;
        while (i < trimmed.length()) {
            int codePoint = trimmed.codePointAt(i);
            int count = Character.charCount(codePoint);
            if (codePoint > 0x20 && codePoint < 0x7f) {
                sb.append((char) codePoint);
            } else {
                for (byte b : trimmed.substring(i, i + count).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
                }
            }
            i += count;
        }
        return sb.toString();
    }
}
