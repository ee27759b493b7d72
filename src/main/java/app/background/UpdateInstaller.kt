/*
 * Runs an update: it clears any cached update.apk, downloads a fresh one on the IO dispatcher
 * through UpdateDownloader, dismisses the progress dialog, and then either passes the file to the
 * activity's installer or shows a failure toast.
 */
package app.background

import com.brivetor.tvplayer.MainActivity

// 下载更新包并在成功后安装
internal class UpdateInstaller(
    private val activity: MainActivity,
    private val progressDialog: android.app.AlertDialog,
    private val originalActivity: MainActivity,
    private val url: String,
    private val progress: android.widget.ProgressBar,
    private val percent: android.widget.TextView
) {
    suspend fun install() {
        try {
            // The package sits in the app cache directory under a fixed name, so each run replaces
            // the previous one.
            val apkFile = java.io.File(activity.cacheDir, "update.apk")
            if (apkFile.exists()) {
                apkFile.delete()
            }

            val success = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                UpdateDownloader(url, apkFile, activity, progress, percent).download()
            }

            progressDialog.dismiss()

            if (success && apkFile.exists()) {
                activity.installApk(apkFile)
            } else {
                android.widget.Toast.makeText(originalActivity, "下载失败，请检查网络", android.widget.Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            progressDialog.dismiss()
            android.widget.Toast.makeText(originalActivity, "下载更新出错: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
