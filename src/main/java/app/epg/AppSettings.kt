/*
 * Keeps player settings in the iptv_settings preferences and mirrors each display and playback
 * option into a MutableStateFlow, so callers can read the current value or observe changes. init
 * must run before any member that reads prefs, since prefs is lateinit and throws until it is set.
 * Flow-backed getters return the flow's value, while user agent, headers, proxy URL and the active
 * EPG URL are read from prefs on each call. Subscriptions and EPG sources are stored as JSON
 * arrays of name/url objects, and active subscription URLs as a JSON array of strings.
 */
package app.epg

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** 应用设置：iptv_settings 偏好，订阅与 EPG 列表以 JSON 保存 */
object AppSettings {
    lateinit var prefs: SharedPreferences

    @JvmField val showNetworkSpeedState = MutableStateFlow(false)
    @JvmField val showTimeWeatherState = MutableStateFlow(true)
    @JvmField val showChannelNumberState = MutableStateFlow(true)
    @JvmField val autoReconnectState = MutableStateFlow(true)
    @JvmField val timeoutSecondsState = MutableStateFlow(15)
    @JvmField val aspectRatioState = MutableStateFlow("自适应")
    @JvmField val decodeModeState = MutableStateFlow("hardware")
    /**
     * Only setDecoder writes this flow after init, keeping prefs and the flow in step.
     */
    @JvmField val playerType = MutableStateFlow("EXO")

    @JvmStatic
    fun init(context: Context) {
        // Each flow is overwritten from prefs with the same defaults as its initializer, so the
        // values last across restarts.
        prefs = context.getSharedPreferences("iptv_settings", Context.MODE_PRIVATE)
        showNetworkSpeedState.value = prefs.getBoolean("show_network_speed", false)
        showTimeWeatherState.value = prefs.getBoolean("show_time_weather", true)
        showChannelNumberState.value = prefs.getBoolean("show_channel_number", true)
        autoReconnectState.value = prefs.getBoolean("auto_reconnect", true)
        timeoutSecondsState.value = prefs.getInt("timeout_seconds", 15)
        aspectRatioState.value = prefs.getString("aspect_ratio", "自适应") ?: "自适应"
        decodeModeState.value = prefs.getString("decode_mode", "hardware") ?: "hardware"
        playerType.value = prefs.getString("player_type", "EXO") ?: "EXO"
    }

    @JvmStatic fun isShowNetworkSpeed() = showNetworkSpeedState.value
    @JvmStatic fun isShowTimeWeather() = showTimeWeatherState.value
    @JvmStatic fun isShowChannelNumber() = showChannelNumberState.value
    @JvmStatic fun isAutoReconnect() = autoReconnectState.value
    @JvmStatic fun timeoutSeconds() = timeoutSecondsState.value
    @JvmStatic fun scaleMode() = aspectRatioState.value
    @JvmStatic fun decoderMode() = decodeModeState.value
    @JvmStatic fun userAgent() = prefs.getString("user_agent", "") ?: ""
    @JvmStatic fun customHeaders() = prefs.getString("headers", "") ?: ""
    @JvmStatic fun proxyPoolUrl() = prefs.getString("youtube_proxy_url", "") ?: ""

    @JvmStatic
    fun setDecoder(value: String) {
        // apply() updates the in-memory prefs at once and writes to disk later; observers of the
        // flow see the new value right after.
        prefs.edit().putString("player_type", value).apply()
        playerType.value = value
    }

    @JvmStatic fun getSubscriptions() = loadEntries("subscriptions_json")
    @JvmStatic fun setSubscriptions(list: List<PlaylistEntry>) = saveEntries("subscriptions_json", list)
    @JvmStatic fun getEpgSources() = loadEntries("epg_sources_json")
    @JvmStatic fun setEpgSources(list: List<PlaylistEntry>) = saveEntries("epg_sources_json", list)

    /**
     * A key that was never saved gives an empty set rather than null.
     */
    @JvmStatic fun getActiveSubscriptionUrls(): Set<String> = getStringSet("active_subscriptions_json") ?: emptySet()
    @JvmStatic fun setActiveSubscriptionUrls(urls: Set<String>) = saveJson("active_subscriptions_json", urls)

    @JvmStatic fun getActiveEpgUrl() = prefs.getString("active_epg_url", "") ?: ""
    @JvmStatic fun setActiveEpgUrl(url: String) = prefs.edit().putString("active_epg_url", url).apply()

    /** 以 JSON 数组保存的字符串集合，按保存顺序；未保存时为 null */
    @JvmStatic
    fun getStringSet(key: String): Set<String>? {
        val json = prefs.getString(key, null) ?: return null
        val array = JSONArray(json)
        // LinkedHashSet keeps the saved order and drops repeats, e.g. ["a","b","a"] reads back as
        // {a, b}.
        return LinkedHashSet<String>().apply { for (i in 0 until array.length()) add(array.getString(i)) }
    }

    @JvmStatic
    fun saveJson(key: String, values: Set<String>) {
        // The array follows the set's iteration order, which getStringSet keeps on reading.
        prefs.edit().putString(key, JSONArray(values.toList()).toString()).apply()
    }

    private fun loadEntries(key: String): List<PlaylistEntry> {
        // A missing key parses as "[]", so an unset list reads back empty; an object lacking name
        // or url makes getString throw JSONException.
        val array = JSONArray(prefs.getString(key, "[]"))
        return (0 until array.length()).map {
            val obj = array.getJSONObject(it)
            PlaylistEntry(obj.getString("name"), obj.getString("url"))
        }
    }

    private fun saveEntries(key: String, list: List<PlaylistEntry>) {
        val array = JSONArray()
        for (entry in list) array.put(JSONObject().put("name", entry.name).put("url", entry.url))
        prefs.edit().putString(key, array.toString()).apply()
    }
}
