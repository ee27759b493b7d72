/*
 * After a short delay, fills the activity's channel adapter with the channels of the category at
 * index and records that index as current. An index with no category does nothing.
 */
package app.background

import com.brivetor.tvplayer.MainActivity
import kotlinx.coroutines.delay

class ChannelSelector(private val activity: MainActivity, private val index: Int) {
    suspend fun select() {
        delay(150)
        val groupName = activity.categories.getOrNull(index) ?: return
        activity.channelAdapter.setChannels(activity.channelsByCategory[groupName].orEmpty())
        activity.currentCategory = index
        // Only the category saved in selectedIndex gets savedPosition back; every other category
        // shows no selection (-1).
        if (index == activity.selectedIndex) {
            activity.channelAdapter.setSelectedPosition(activity.savedPosition)
        } else {
            activity.channelAdapter.setSelectedPosition(-1)
        }
    }
}
