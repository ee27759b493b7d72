/*
 * Shows download throughput by reading the device-wide received-byte counter every second and
 * writing the difference into the activity's speed label, scaled to B/s, KB/s or MB/s.
 */
package app.background

import com.brivetor.tvplayer.MainActivity
import kotlinx.coroutines.isActive
import java.util.Locale

// 网络速度更新器：周期采样 TrafficStats 并更新 UI
internal class NetworkSpeedUpdater(private val activity: MainActivity) {
    // 执行网络速度采样循环
    internal suspend fun run(scope: kotlinx.coroutines.CoroutineScope) {
        var lastRxBytes = android.net.TrafficStats.getTotalRxBytes()
        while (scope.isActive) {
            kotlinx.coroutines.delay(1000)
            val currentRxBytes = android.net.TrafficStats.getTotalRxBytes()
            // This is the delta over about one second. For example, 1,572,864 bytes shows "1.5
            // MB/s", 2,048 shows "2.0 KB/s" and 500 shows "500 B/s"; a negative delta also falls
            // into the B/s branch.
            val speedBps = currentRxBytes - lastRxBytes
            val speedStr = if (speedBps >= 1024 * 1024) {
                String.format(Locale.US, "%.1f MB/s", speedBps / (1024f * 1024f))
            } else if (speedBps < 1024) {
                "$speedBps B/s"
            } else {
                String.format(Locale.US, "%.1f KB/s", speedBps / 1024f)
            }
            activity.tvNetworkSpeed.text = speedStr
            lastRxBytes = currentRxBytes
        }
    }
}
