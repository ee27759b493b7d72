/*
 * Downloads the update description as text, with five-second connect and read timeouts.
 */
package app.background

// 获取更新信息 JSON，失败时返回 null
internal class UpdateChecker {
    suspend fun fetchUpdateJson(): String? {
        val urlString = "https://gh-proxy.com/https://raw.githubusercontent.com/example-user/example-repo/main/update.json"
        val url = java.net.URL(urlString)
        val connection = url.openConnection() as java.net.HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        // Only an HTTP 200 returns the body; any other status returns null, while connection
        // errors propagate to the caller.
        return if (connection.responseCode == java.net.HttpURLConnection.HTTP_OK) {
            connection.inputStream.bufferedReader().use { it.readText() }
        } else {
            null
        }
    }
}
