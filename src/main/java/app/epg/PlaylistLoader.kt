/*
 * Reads a playlist from a local path or over HTTP, optionally with extra request headers appended
 * to the source string, and hands the lines to PlaylistParser. Content that does not look like a
 * playlist is passed to AesStringDecryptor, and the result replaces it only if the result looks
 * like one. Failures return null and store a message in the shared lastError, which a successful
 * load does not clear.
 */
package app.epg

import app.util.UrlUtils
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class PlaylistLoader(private val source: String) {

    companion object {
        /** 最近一次加载失败的原因 */
        var lastError: String = ""
    }

    fun load(): Playlist? {
        if (source.isBlank()) return null
        try {
            // The headers suffix looks like #headers#{"Referer":"a:b"}. Quotes are stripped and
            // only the first colon splits, giving Referer -> a:b; entries without a colon are
            // dropped.
            val parts = source.split("#headers#")
            val originalUrl = parts[0]
            val headers = if (parts.size > 1) {
                val content = parts[1].trim().removePrefix("{").removeSuffix("}")
                content.split(",").mapNotNull { entry ->
                    val kv = entry.split(":", limit = 2)
                    if (kv.size == 2) {
                        Pair(
                            kv[0].replace("\"", "").trim(),
                            kv[1].replace("\"", "").trim()
                        )
                    } else null
                }.toMap()
            } else emptyMap<String, String>()

            val lines: List<String>
            if (originalUrl.startsWith("file://") || originalUrl.startsWith("/")) {
                val filePath = originalUrl.replace("file://", "")
                val file = File(filePath)
                if (!file.exists()) {
                    lastError = "本地文件不存在: $filePath"
                    return null
                }
                lines = file.readLines(Charsets.UTF_8)
            } else {
                val url = URL(UrlUtils.prepareUrl(originalUrl))
                val conn = url.openConnection() as HttpURLConnection
                // The timeout setting in seconds becomes milliseconds for both connecting and
                // reading.
                val timeout = AppSettings.timeoutSeconds() * 1000
                conn.connectTimeout = timeout
                conn.readTimeout = timeout
                conn.setRequestProperty("User-Agent", AppSettings.userAgent())
                conn.setRequestProperty("Accept", "*/*")
                conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
                // Custom headers are set last, so they override the defaults above when they use
                // the same name.
                for ((k, v) in headers) {
                    conn.setRequestProperty(k, v)
                }
                val responseCode = conn.responseCode
                // Only 2xx responses are read; any other status ends the load with an HTTP error
                // message.
                if (responseCode < 200 || responseCode >= 300) {
                    lastError = "HTTP错误: ${conn.responseCode} ${conn.responseMessage}"
                    return null
                }
                val reader = BufferedReader(InputStreamReader(conn.inputStream, "UTF-8"))
                val result = mutableListOf<String>()
                reader.forEachLine { result.add(it) }
                reader.close()
                lines = result
            }
            var finalLines = lines
            if (lines.isNotEmpty()) {
                val content = lines.joinToString("\n").trim()
                // Text starting with #EXTM3U or containing ",#genre#" is used as is. Otherwise a
                // decrypted result is kept only if it passes the same check, and the original
                // lines are used if it does not.
                if (!content.startsWith("#EXTM3U") && !content.contains(",#genre#")) {
                    val decrypted = AesStringDecryptor.decrypt(content)
                    if (decrypted != null && decrypted.isNotEmpty() &&
                        (decrypted.startsWith("#EXTM3U") ||
                         decrypted.contains(",#genre#"))) {
                        finalLines = decrypted.lines()
                    }
                }
            }
            return PlaylistParser.parse(finalLines)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any exception, including a malformed URL or a network failure, is reported through
            // lastError and a null result.
            lastError = "${e.javaClass.simpleName}: ${e.message}"
            return null
        }
    }
}
