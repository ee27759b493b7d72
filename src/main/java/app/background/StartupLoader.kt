package app.background

import com.brivetor.tvplayer.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 启动初始化 */
class StartupLoader(private val activity: MainActivity) {
    suspend fun load() {
        // Channels refresh on Main only after EPG loading finishes.
        withContext(Dispatchers.IO) { loadEpg(activity) }
        withContext(Dispatchers.Main) { refreshChannels(activity) }
    }
}
