/*
 * Runs the EPG loader on IO and waits for it. It then, on the main thread, tells the channel
 * adapter to redraw so the rows show the loaded EPG data.
 */
package app.background

import app.epg.EpgLoader
import com.brivetor.tvplayer.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 启动初始化 */
class StartupLoader(private val activity: MainActivity) {
    suspend fun load() {
        withContext(Dispatchers.IO) { EpgLoader(activity, null).invokeSuspend(Unit) }
        withContext(Dispatchers.Main) { refreshChannels(activity) }
    }
}

/** EPG 加载完成后重绘频道行，显示当前节目与 EPG 台标 */
internal fun refreshChannels(activity: MainActivity) = activity.channelAdapter.notifyDataSetChanged()
