/*
 * Refreshes the weather line every 30 minutes. It looks up the city from an IP geolocation
 * service, then fetches a one-line weather summary over HTTP. If that gives nothing, it falls back
 * to an HTTPS request opened through EpgManager, and it passes any result to WeatherTextUpdater on
 * the main dispatcher. Each request catches and logs its own failure, so one failing step does not
 * stop the others.
 */
package app.background

import com.brivetor.tvplayer.MainActivity
import kotlinx.coroutines.isActive

// 天气获取器：查询地理位置与天气并更新显示
internal class WeatherFetcher(private val activity: MainActivity) {
    // 执行天气拉取与多路兜底
    internal suspend fun run(scope: kotlinx.coroutines.CoroutineScope) {
        while (scope.isActive) {
            // This is reset every cycle, so if it is still empty after all attempts, the previous
            // display is left unchanged.
            var weatherText = ""

            var cityName = ""
            try {
                val conn = java.net.URL("http://ip-api.com/json?lang=zh-CN").openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                val json = conn.inputStream.bufferedReader().use { it.readText() }
                val obj = org.json.JSONObject(json)
                // The city is used only when the response reports success; otherwise it stays
                // empty and the weather text is shown without a prefix.
                if (obj.optString("status") == "success") {
                    cityName = obj.optString("city", "")
                }
            } catch (e: Exception) {
                android.util.Log.e("Weather", "Failed to fetch geolocation: ${e.message}")
            }

            try {
                val conn = java.net.URL("http://wttr.in/?format=%c+%C+%t&lang=zh-cn").openConnection() as java.net.HttpURLConnection
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                val weather = conn.inputStream.bufferedReader().use { it.readText() }.trim()
                // Replies that are empty or contain "html" or "Error" count as failures, which
                // leaves weatherText empty for the fallback.
                if (weather.isNotEmpty() && !weather.contains("html") && !weather.contains("Error")) {
                    weatherText = if (cityName.isNotEmpty()) "$cityName  $weather" else weather
                }
            } catch (e: Exception) {
                android.util.Log.e("Weather", "HTTP weather fetch failed: ${e.message}")
            }

            if (weatherText.isEmpty()) {
                try {
                    val fallbackUrl = java.net.URL("https://wttr.in/?format=%l:+%c+%C+%t&lang=zh-cn")
                    val conn = app.epg.EpgManager.openConnection(fallbackUrl)
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    val weather = conn.inputStream.bufferedReader().use { it.readText() }.trim()
                    // This fallback result is used as it is, without the city prefix.
                    if (weather.isNotEmpty() && !weather.contains("html") && !weather.contains("Error")) {
                        weatherText = weather
                    }
                } catch (e: Exception) {
                    android.util.Log.e("Weather", "HTTPS weather fallback failed: ${e.message}")
                }
            }
            if (weatherText.isNotEmpty()) {
                kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.Main) {
                    WeatherTextUpdater(activity, kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = weatherText }, null).invokeSuspend(Unit)
                }
            }
            kotlinx.coroutines.delay(30 * 60 * 1000L) // Update every 30 mins
        }
    }
}
