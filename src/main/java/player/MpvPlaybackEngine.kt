/*
 * Hands a URL to the MPV core and records it in PlayerState. Once MPV is initialized, it sets the
 * proxy, user agent and extra headers as MPV properties and then issues loadfile. Until then the
 * URL waits in pendingUrl for SurfaceCallback. The proxy and header properties are written on
 * every call, possibly as empty strings, so values from an earlier stream do not carry over.
 */
package player

import android.util.Log
import app.epg.AppSettings
import app.network.ProxyTypeDetector
import app.playback.PlayerState
import app.playback.ProxyHostResolver
import `is`.xyz.mpv.MPVLib
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** MPV 内核：设置代理、UA、请求头后 loadfile */
object MpvPlaybackEngine {

    suspend fun play(actualUrl: String, proxyUrl: String = "") {
        PlayerState.pendingUrl = actualUrl
        PlayerState.currentUrl = actualUrl
        // MPV 尚未初始化时由 SurfaceCallback 在 surfaceCreated 后播放 pendingUrl
        if (!PlayerState.mpvInitialized) return

        val mpv = MPVLib.INSTANCE
        var proxyOption = ""
        if (proxyUrl.isNotEmpty()) {
            val hostAndPort = ProxyTypeDetector.hostAndPort(proxyUrl)
            // For URLs starting "sk", ProxyHostResolver decides the type on the IO dispatcher. Any
            // result other than "http" is sent as socks5.
            val proxyType = if (proxyUrl.startsWith("sk")) {
                withContext(Dispatchers.IO) { ProxyHostResolver(hostAndPort, null).invokeSuspend(Unit) as String }
            } else if (proxyUrl.startsWith("http")) "http" else "socks"
            // http 代理交给 http-proxy；socks 代理以 socks5:// 形式传入，是否支持取决于 MPV 的网络层
            proxyOption = if (proxyType == "http") "http://${hostAndPort[0]}:${hostAndPort[1]}"
            else "socks5://${hostAndPort[0]}:${hostAndPort[1]}"
            Log.d("MpvPlaybackEngine", "proxy $proxyType $proxyOption")
        }
        mpv.setPropertyString("http-proxy", proxyOption)

        val userAgent = AppSettings.userAgent()
        // A blank setting skips this line, so any user agent set earlier stays in effect.
        if (!userAgent.isNullOrBlank()) {
            mpv.setPropertyString("user-agent", userAgent)
        }
        // 自定义请求头格式: "名称:值,名称:值" -> MPV 的 "名称: 值,名称: 值"
        val customHeaders = AppSettings.customHeaders()
        val headerFields = if (customHeaders.isNullOrBlank()) "" else customHeaders.split(",")
            .map { it.split(":", limit = 2) }
            .filter { it.size == 2 }
            .joinToString(",") { "${it[0].trim()}: ${it[1].trim()}" }
        mpv.setPropertyString("http-header-fields", headerFields)

        mpv.command(arrayOf("loadfile", actualUrl))
    }
}
