/*
 * Streams an update package from a URL into a file in 4 KB chunks, posts percentage progress to a
 * progress bar and label on the UI thread, and reports success as a Boolean.
 */
package app.background

import com.brivetor.tvplayer.MainActivity

// 下载更新安装包到指定文件，返回是否成功
internal class UpdateDownloader(
    private val url: String,
    private val apkFile: java.io.File,
    private val activity: MainActivity,
    private val progress: android.widget.ProgressBar,
    private val percent: android.widget.TextView
) {
    suspend fun download(): Boolean {
        var connection: java.net.HttpURLConnection? = null
        var outputStream: java.io.FileOutputStream? = null
        var inputStream: java.io.InputStream? = null
        try {
            val apkUrl = java.net.URL(url)
            connection = apkUrl.openConnection() as java.net.HttpURLConnection
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.connect()

            // A non-200 status returns false before any file is opened; the finally block still
            // disconnects.
            if (connection.responseCode != java.net.HttpURLConnection.HTTP_OK) return false

            // contentLength is -1 when the server sends no length, which turns off the progress
            // updates below.
            val fileLength = connection.contentLength

            inputStream = connection.inputStream
            outputStream = apkFile.outputStream()

            val data = ByteArray(4096)
            var total: Long = 0
            var count: Int
            while (inputStream.read(data).also { count = it } != -1) {
                total += count
                if (fileLength > 0) {
                    // This is computed in Long, so 100 * total cannot overflow Int; for example,
                    // 500,000 of 2,000,000 bytes gives 25.
                    val progressValue = (100 * total / fileLength).toInt()
                    activity.runOnUiThread {
                        progress.progress = progressValue
                        percent.text = "$progressValue%"
                    }
                }
                outputStream.write(data, 0, count)
            }
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        } finally {
            outputStream?.close()
            inputStream?.close()
            connection?.disconnect()
        }
    }
}
