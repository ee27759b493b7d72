/*
 * Keeps the activity's time label current by formatting the wall-clock time to the minute and
 * writing it once a second until the calling scope is cancelled.
 */
package app.background

import com.brivetor.tvplayer.MainActivity
import kotlinx.coroutines.isActive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// 时钟更新器：每秒刷新时间显示
internal class ClockUpdater(private val activity: MainActivity) {
    // 执行时钟更新循环
    internal suspend fun run(scope: kotlinx.coroutines.CoroutineScope) {
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        while (scope.isActive) {
            activity.tvTime.text = sdf.format(Date())
            kotlinx.coroutines.delay(1000)
        }
    }
}
