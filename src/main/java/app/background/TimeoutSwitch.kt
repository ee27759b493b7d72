/*
 * Waits timeoutSeconds, then reads the shared flag once. If no one has marked the page loaded by
 * then, it shows a toast and switches to the next source.
 */
package app.background

import android.widget.Toast
import com.brivetor.tvplayer.MainActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/** 网页超时自动切源 */
class TimeoutSwitch(private val timeoutSeconds: Long, private val pageLoaded: Ref.BooleanRef, private val activity: MainActivity) {
    suspend fun run() {
        delay(timeoutSeconds * 1000)
        if (!pageLoaded.element) {
            Toast.makeText(activity, "网页加载超时，自动切换线路/节目", Toast.LENGTH_SHORT).show()
            activity.switchSource()
        }
    }
}
