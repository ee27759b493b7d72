package player

import android.util.Log
import app.epg.AppSettings
import app.playback.PlayerState
import app.playback.ProxyHostResolver
import `is`.xyz.mpv.MPVLib
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** MPV 内核：设置代理、UA、请求头后 loadfile */
object VlcPlaybackEngine {

    suspend fun play(url: String, proxyUrl: String = "") {
        var actualUrl = url
        var proxy = proxyUrl
        // 解析 "代理协议://主机:端口/真实地址" 形式的链接（PlayerState.pendingUrl 保存的是原始链接）
        val parserProxy = Regex("^(sk|socks5|proxy|http|https):/?/?([^/&\uff06]+)[/&\uff06](https?://.*)$", RegexOption.IGNORE_CASE).find(url)
        if (parserProxy != null) {
            val scheme = parserProxy.groupValues[1].lowercase()
            proxy = "${scheme.replace("proxy", "http")}://${parserProxy.groupValues[2]}"
            actualUrl = parserProxy.groupValues[3]
        }

        PlayerState.pendingUrl = actualUrl
        PlayerState.currentUrl = actualUrl
        // MPV 尚未初始化时由 SurfaceCallback 在 surfaceCreated 后播放 pendingUrl
        if (!PlayerState.mpvInitialized) return

        val mpv = MPVLib.INSTANCE
        var proxyOption = ""
        if (proxy.isNotEmpty()) {
            val hostAndPort = proxy.substringAfter("://").split(":")
            val proxyType = if (proxy.startsWith("sk")) {
                withContext(Dispatchers.IO) { ProxyHostResolver(hostAndPort, null).invokeSuspend(Unit) as String }
            } else if (proxy.startsWith("http")) "http" else "socks"
            // http 代理交给 http-proxy；socks 代理以 socks5:// 形式传入，是否支持取决于 MPV 的网络层
            proxyOption = if (proxyType == "http") "http://${hostAndPort[0]}:${hostAndPort[1]}"
            else "socks5://${hostAndPort[0]}:${hostAndPort[1]}"
            Log.d("VlcPlaybackEngine", "proxy $proxyType $proxyOption")
        }
        mpv.setPropertyString("http-proxy", proxyOption)

        val userAgent = AppSettings.userAgent()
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
