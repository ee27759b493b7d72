/*
 * Fetches the update JSON on IO and compares its versionCode with the installed version code. It
 * shows the update dialog only when the remote code is higher and an update URL is present. With
 * showResult true, the other outcomes (already current, no data, or an exception) are reported by
 * toast; otherwise they are silent.
 */
package app.background

import android.os.Build
import android.widget.Toast
import com.brivetor.tvplayer.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 检查更新 */
class UpdateCheck(private val activity: MainActivity, private val showResult: Boolean) {
    suspend fun check() {
        try {
            val json = withContext(Dispatchers.IO) { UpdateChecker().fetchUpdateJson() }
            if (json != null) {
                val obj = JSONObject(json)
                val versionCode = obj.optInt("versionCode", 0)
                val versionName = obj.optString("versionName", "1.0")
                val updateUrl = obj.optString("updateUrl", "")
                val updateInfo = obj.optString("updateInfo", "发现新版本，请更新")

                // On API 28 and above, the long version code is truncated to Int. If the lookup
                // throws, the current code is taken as 1, so any remote versionCode above 1 with a
                // URL opens the dialog.
                val currentCode = try {
                    val pInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode.toInt()
                    else pInfo.versionCode
                } catch (e: Exception) { 1 }

                if (versionCode > currentCode && updateUrl.isNotEmpty()) {
                    MainActivity.showUpdateDialog(activity, versionName, updateInfo, updateUrl)
                } else if (showResult) {
                    Toast.makeText(activity, "当前已是最新版本 ($versionName)", Toast.LENGTH_SHORT).show()
                }
            } else if (showResult) {
                Toast.makeText(activity, "暂无更新或获取更新失败", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            if (showResult) Toast.makeText(activity, "网络错误，无法检查更新", Toast.LENGTH_SHORT).show()
        }
    }
}
