/*
 * Loads each source URL's playlist one after another on IO and keeps only the non-null results, in
 * the set's iteration order.
 */
package app.background

import app.epg.Playlist
import app.epg.PlaylistLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 逐个加载各源的频道列表 */
class PlaylistCollector(private val sourceUrls: Set<String>) {
    suspend fun collect(): List<Playlist> {
        val result = mutableListOf<Playlist>()
        for (url in sourceUrls) {
            val pl = withContext(Dispatchers.IO) { PlaylistLoader(url).load() }
            pl?.let { result.add(it) }
        }
        return result
    }
}
