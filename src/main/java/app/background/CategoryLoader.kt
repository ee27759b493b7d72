/*
 * Loads the playlists from every source off the main thread and merges their categories and
 * channels in first-seen order. Stream URLs in categories listed in the proxied set are rewritten
 * through a local socks5 prefix. The activity's category and channel data are then replaced, the
 * saved category, channel and URL selection is restored, playback starts, the EPG name list is
 * refilled and the startup loader is launched. If no category results, a failure message is shown
 * instead, and the splash and status views are hidden at the end in every case.
 */
package app.background

import android.view.View
import android.widget.TextView
import app.epg.AppSettings
import app.epg.Channel
import app.epg.EpgManager
import com.brivetor.tvplayer.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 分类加载 */
class CategoryLoader(private val sourceUrls: Set<String>, private val activity: MainActivity) {
    /**
     * Only playlist collection is moved to IO. withContext returns to the caller's dispatcher, so
     * this should be called from a main-thread coroutine, because it then changes adapters and
     * views.
     */
    suspend fun load(statusView: TextView?) {
        // With no sources, no data changes and only the splash and status view are hidden below.
        if (sourceUrls.isNotEmpty()) {
            val categories = mutableListOf<String>()
            val channelsMap = mutableMapOf<String, MutableList<Channel>>()
            // The collector drops sources that fail to load, so this list can be shorter than
            // sourceUrls or empty.
            val playlists = withContext(Dispatchers.IO) { PlaylistCollector(sourceUrls).collect() }

            // A missing key gives an empty set, so no category is proxied.
            val proxiedSet = AppSettings.getStringSet("proxied_categories_json")
                ?: emptySet()

            for (playlist in playlists) {
                for (cat in playlist.categories) {
                    // A category name that appears in several sources becomes one entry. For
                    // example, "News" in sources A and B holds A's channels followed by B's.
                    if (!categories.contains(cat)) categories.add(cat)
                    // The list is created even when this playlist has no channels for the
                    // category, so every listed category maps to a list, possibly empty.
                    if (channelsMap[cat] == null) channelsMap[cat] = mutableListOf()
                    val chans = playlist.channelsMap[cat] ?: continue
                    if (cat in proxiedSet) {
                        val proxiedChans = mutableListOf<Channel>()
                        chans.forEach { ch ->
                            val newUrls = ch.urls.map { url ->
                                if (url.startsWith("http", ignoreCase = true) &&
                                    !url.contains("socks5://", ignoreCase = true) &&
                                    !url.contains("socks5:/", ignoreCase = true)) {
                                    "socks5://127.0.0.1:10808/$url"
                                } else url
                            }
                            // A new Channel is built from the rewritten URL list rather than
                            // editing ch.urls here.
                            proxiedChans.add(Channel.copy(ch, ArrayList(newUrls), null, null, null, 29))
                        }
                        channelsMap[cat]!!.addAll(proxiedChans)
                    } else {
                        channelsMap[cat]!!.addAll(chans)
                    }
                }
            }

            // An empty result means every source failed or none had categories, and the activity's
            // existing data is then left untouched.
            if (categories.isNotEmpty()) {
                // The contents are swapped in place, and the category adapter is notified so it
                // redraws the new list.
                activity.categories.clear()
                activity.categories.addAll(categories)
                activity.channelsByCategory.clear()
                activity.channelsByCategory.putAll(channelsMap)
                activity.categoryAdapter.notifyDataSetChanged()

                if (activity.categories.isNotEmpty()) {
                    val prefs = AppSettings.prefs
                    val lastCatName = prefs.getString("last_category_name", "") ?: ""
                    val lastChanName = prefs.getString("last_channel_name", "") ?: ""
                    val lastUrlIdx = prefs.getInt("last_url_index", 0)

                    // With nothing saved, or saved names no longer present, the first category,
                    // channel and URL are used.
                    var targetCatIdx = 0
                    var targetChanIdx = 0
                    var targetUrlIdx = 0

                    // The saved selection is used only if both names are found, and the first
                    // channel with the saved name wins. A saved URL index out of range falls back
                    // to 0. For example, index 3 on a channel with 2 URLs gives 0.
                    if (lastCatName.isNotEmpty() && lastChanName.isNotEmpty()) {
                        val catIdx = activity.categories.indexOf(lastCatName)
                        if (catIdx != -1) {
                            val chans = activity.channelsByCategory[lastCatName] ?: emptyList()
                            val chanIdx = chans.indexOfFirst { it.name == lastChanName }
                            if (chanIdx != -1) {
                                targetCatIdx = catIdx
                                targetChanIdx = chanIdx
                                targetUrlIdx = if (lastUrlIdx in chans[chanIdx].urls.indices) lastUrlIdx else 0
                            }
                        }
                    }

                    // Despite its name, this is the restored target category, not always the first
                    // one.
                    val firstCat = activity.categories[targetCatIdx]
                    activity.channelAdapter.setChannels(activity.channelsByCategory[firstCat] ?: emptyList())
                    activity.currentCategory = targetCatIdx
                    activity.categoryAdapter.setSelectedPosition(targetCatIdx)
                    activity.channelAdapter.setSelectedPosition(targetChanIdx)
                    activity.rvCategories.scrollToPosition(targetCatIdx)
                    activity.rvChannels.scrollToPosition(targetChanIdx)
                    activity.restorePlayback(targetCatIdx, targetChanIdx, targetUrlIdx)
                }
                activity.tvStatus.visibility = View.GONE

                EpgManager.channelNames.clear()
                for (list in activity.channelsByCategory.values) {
                    for (ch in list) EpgManager.channelNames.add(ch.name)
                }
                // Launched after the channel names are filled, in GlobalScope, so it is not tied
                // to the caller's coroutine.
                GlobalScope.launch(Dispatchers.IO) { StartupLoader(activity).load() }
            } else {
                activity.tvStatus.text = "源加载失败，请按左键进入【设置】切换"
                activity.tvStatus.visibility = View.VISIBLE
            }
        }
        // Runs for every outcome, including an empty source set.
        activity.splashImage.visibility = View.GONE
        statusView?.visibility = View.GONE
    }
}
