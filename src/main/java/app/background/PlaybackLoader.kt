package app.background

import android.graphics.Color
import android.util.Base64
import android.view.LayoutInflater
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.media3.common.C
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import callback.BridgeCallback
import com.brivetor.tvplayer.MainActivity
import com.brivetor.tvplayer.mybox.R
import executor.TaskExecutor
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.epg.AppSettings
import app.epg.Channel
import app.network.ProxyTypeDetector
import app.playback.FixedResponseFunction
import okhttp3.Dns
import okhttp3.OkHttpClient
import player.ExoPlaybackEngine
import app.playback.PlayerState
import app.playback.ManifestCharsetInterceptor
import app.playback.PlaybackEventListener
import app.playback.ProxyConfigSelector
import player.SurfaceCallback
import player.MpvPlaybackEngine
import app.playback.WebVideoBridge
import script.ScriptUrlResolver

/**
 * The channel supplies drmType and drmKey, which choose DRM, and url is the raw link that may
 * still need script resolution.
 */
class PlaybackLoader(private val activity: MainActivity, private val source: Channel, private val url: String) {
    
    /**
     * Each call replaces what the container shows. The scope parameter is only polled with
     * isActive and used to launch the WebView watchdog, while native play calls run in separate
     * Main-dispatcher scopes that its cancellation does not reach.
     */
    suspend fun load(scope: CoroutineScope) {
        // If the coroutine is cancelled during this wait, delay throws CancellationException and
        // nothing is resolved or loaded.
        delay(250)

        // The resolver's result is cast to String and becomes the URL that every branch below
        // uses.
        val targetUrl = withContext(Dispatchers.IO) {
            ScriptUrlResolver(url, null).invokeSuspend(Unit) as String
        }

        // A load cancelled during resolution leaves the container untouched.
        if (!scope.isActive) return
        // The lower-cased copy is used only for prefix tests; targetUrl keeps its case for
        // loading.
        val lowerUrl = targetUrl.lowercase()

        if (lowerUrl.startsWith("webview://") || lowerUrl.startsWith("wb://") || lowerUrl.startsWith("mb://")) {

            // 切断原生播放内核串流
            PlayerState.release()

            // 清理播放容器中的所有旧视图
            for (i in activity.playerContainer.childCount - 1 downTo 0) {
                // Children are removed from the last index down, so each removal does not shift
                // the indexes still to visit. WebViews are also destroyed, while every other view
                // is only detached.
                val child = activity.playerContainer.getChildAt(i)
                if (child is WebView) {
                    activity.playerContainer.removeView(child)
                    child.destroy()
                } else {
                    activity.playerContainer.removeView(child)
                }
            }

            val cleanUrl = targetUrl.substringAfter("://")
            val isMobile = lowerUrl.startsWith("mb://")

            // Where the override API exists, every page load either sets or clears it, so a proxy
            // chosen for a YouTube page does not carry over to the next page.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                if (!cleanUrl.contains("youtube.com") && !cleanUrl.contains("googlevideo.com") && !cleanUrl.contains("youtu.be")) {
                    ProxyController.getInstance().clearProxyOverride(TaskExecutor(8), ProxyChangeListener())
                } else {
                    // YouTube 相关地址走本地 SOCKS 代理
                    val proxyConfig = ProxyConfig.Builder()
                        .addProxyRule("socks://127.0.0.1:10808")
                        .addDirect()
                        .build()
                    // addDirect appends a direct-connection rule after the local SOCKS rule.
                    ProxyController.getInstance().setProxyOverride(proxyConfig, TaskExecutor(6), ProxyChangeListener())
                }
            } else if (cleanUrl.contains("youtube.com") || cleanUrl.contains("googlevideo.com") || cleanUrl.contains("youtu.be")) {
                // Without the override API, YouTube hosts instead post MainActivityTask with code
                // 1 to the UI thread, and other hosts change nothing.
                activity.runOnUiThread(MainActivityTask(activity, 1))
            }

            // These Ref holders let the bridge callbacks, the web view client and the watchdog
            // share one flag and one job slot. timeoutJob is filled only after they are all built,
            // so they must read element later, not at construction.
            val pageLoaded = Ref.BooleanRef()
            val timeoutJob = Ref.ObjectRef<Job?>()
            val freshWebView = WebView(activity).apply {
                // The page view takes no focus, so key focus stays on the activity's own views.
                isFocusable = false
                isFocusableInTouchMode = false
                clearFocus()
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(Color.BLACK)

                // A cookie setup failure is swallowed so that it does not stop the page from
                // loading.
                try {
                    val cookieManager = CookieManager.getInstance()
                    cookieManager.setAcceptCookie(true)
                    cookieManager.setAcceptThirdPartyCookies(this, true)
                } catch (_: Exception) {}

                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    allowFileAccess = true
                    allowContentAccess = true
                    // Autoplay without a user gesture plus always-allowed mixed content lets an
                    // HTTPS page start HTTP media by itself.
                    mediaPlaybackRequiresUserGesture = false
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    useWideViewPort = true
                    loadWithOverviewMode = true

                    userAgentString = if (isMobile) {
                        "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"
                    } else {
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
                    }
                }
            }

            // Page scripts reach the WebVideoBridge as window.WebViewBridge. The first
            // BridgeCallback gets the shared flag and job with code 6, and the second gets the
            // activity and job with code 7.
            freshWebView.addJavascriptInterface(WebVideoBridge(freshWebView, BridgeCallback(pageLoaded, timeoutJob, 6), BridgeCallback(activity, timeoutJob, 7)), "WebViewBridge")
            // The web view client shares pageLoaded and timeoutJob with the bridge, and the chrome
            // client gets the activity and this view.
            freshWebView.webViewClient = PlayerWebViewClient(pageLoaded, timeoutJob)
            freshWebView.webChromeClient = PlayerWebChromeClient(activity, freshWebView)

            // A load cancelled while the view was being built destroys the view before it is
            // attached or started.
            if (!scope.isActive) {
                freshWebView.destroy()
                return
            }

            // 启动 30 秒的 WebView 监控任务
            timeoutJob.element = scope.launch { TimeoutSwitch(30L, pageLoaded, activity).run() }

            // The view is attached after the watchdog job is stored in timeoutJob, so the bridge
            // and client can find it once the page starts loading.
            activity.playerContainer.addView(freshWebView)
            freshWebView.loadUrl(cleanUrl)

        } else {
            // 移除旧的 WebView
            for (i in activity.playerContainer.childCount - 1 downTo 0) {
                // Only WebViews are removed here. A PlayerView or SurfaceView already in the
                // container stays, so the native branch can reuse it.
                val child = activity.playerContainer.getChildAt(i)
                if (child is WebView) {
                    activity.playerContainer.removeView(child)
                    child.destroy()
                }
            }

            val currentDrmType = source.drmType
            val currentDrmKey = source.drmKey
            // DRM needs both fields to be non-blank. For example, drmType clearkey with an empty
            // drmKey counts as no DRM and uses the configured player.
            val isDrmActive = !currentDrmType.isNullOrBlank() && !currentDrmKey.isNullOrBlank()
            // 带 DRM 的频道固定使用 ExoPlayer
            val finalPlayer = if (isDrmActive) "EXO" else AppSettings.playerType.value

            // 播放器状态回调
            PlayerState.endOfFileCallback = PlayerCallback(activity, 1)
            // The callbacks are reassigned on every native load, so they refer to this activity;
            // stalled uses the shared default.
            PlayerState.stalledCallback = DefaultPlayerCallbacks.stalled

            PlayerState.playingCallback = PlayerCallback(activity, 0)
            
            var videoView: View

            // Any playerType other than EXO goes to the SurfaceView branch.
            if (finalPlayer == "EXO") {
                var streamUrl = targetUrl
                var proxyUrl = ""

                // 解析 "代理协议://主机:端口/真实地址" 形式的链接
                val parserProxy = Regex("^(sk|socks5|proxy|http|https):/?/?([^/&\uff06]+)[/&\uff06](https?://.*)$", RegexOption.IGNORE_CASE).find(streamUrl)
                if (parserProxy != null) {
                    val scheme = parserProxy.groupValues[1].lowercase()
                    proxyUrl = "${scheme.replace("proxy", "http")}://${parserProxy.groupValues[2]}"
                    streamUrl = parserProxy.groupValues[3]
                }

                // The player is rebuilt when none exists, when the current view is not a
                // PlayerView, when this or the previous channel uses DRM, or when the proxy
                // differs. Otherwise the existing ExoPlayer and view are reused, so a DRM channel
                // always gets a new instance.
                if (PlayerState.exoPlayer == null || PlayerState.videoView !is PlayerView || isDrmActive ||
                    PlayerState.lastDrmActive || PlayerState.lastProxyUrl != proxyUrl) {
                    PlayerState.release()
                    // Recording the DRM flag and proxy here gives the next call's check something
                    // to compare against.
                    PlayerState.lastDrmActive = isDrmActive
                    PlayerState.lastProxyUrl = proxyUrl

                    val playerView = LayoutInflater.from(activity).inflate(R.layout.custom_exo_player, null) as PlayerView
                    playerView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    playerView.isFocusable = false
                    playerView.isFocusableInTouchMode = false
                    // The last frame stays on screen when the player is reset.
                    playerView.setKeepContentOnPlayerReset(true)
                    // The escaped scaleMode value selects stretch-to-fill, and any other value
                    // letterboxes with FIT.
                    playerView.setResizeMode(
                        if (AppSettings.scaleMode() == "\u5168\u5c4f") AspectRatioFrameLayout.RESIZE_MODE_FILL
                        else AspectRatioFrameLayout.RESIZE_MODE_FIT
                    )

                    // Each rebuilt player gets its own OkHttp client with 10 second connect and
                    // read timeouts, system DNS, and ManifestCharsetInterceptor on every request.
                    val clientBuilder = OkHttpClient.Builder()
                    clientBuilder.connectTimeout(10L, TimeUnit.SECONDS)
                    clientBuilder.readTimeout(10L, TimeUnit.SECONDS)
                    clientBuilder.dns(Dns.SYSTEM)
                    clientBuilder.addInterceptor(ManifestCharsetInterceptor())
                    if (proxyUrl.isNotEmpty()) {
                        // The proxy kind comes from the proxyUrl prefix: http and https set the
                        // HTTP flag, and sk sets the SOCKS flag. Host and port come from
                        // ProxyTypeDetector, and a non-numeric port makes toInt throw
                        // NumberFormatException.
                        val isHttpProxy = proxyUrl.startsWith("http")
                        val isSocksProxy = proxyUrl.startsWith("sk")
                        val hostAndPort = ProxyTypeDetector.hostAndPort(proxyUrl)
                        val proxyHost = hostAndPort[0]
                        val proxyPort = hostAndPort[1].toInt()
                        clientBuilder.proxySelector(ProxyConfigSelector(isHttpProxy, isSocksProxy, proxyHost, proxyPort))
                    }

                    val httpDataSourceFactory = OkHttpDataSource.Factory(clientBuilder.build())
                    // The user agent and extra headers apply to every HTTP request of this data
                    // source, and blank settings leave the defaults in place.
                    if (AppSettings.userAgent().isNotBlank()) {
                        httpDataSourceFactory.setUserAgent(AppSettings.userAgent())
                    }
                    if (AppSettings.customHeaders().isNotBlank()) {
                        // 自定义请求头格式: "名称:值,名称:值"
                        val headers = LinkedHashMap<String, String>()
                        for (entry in AppSettings.customHeaders().split(",")) {
                            val parts = entry.split(":", limit = 2)
                            if (parts.size == 2) {
                                headers[parts[0].trim()] = parts[1].trim()
                            }
                        }
                        httpDataSourceFactory.setDefaultRequestProperties(headers)
                    }
                    // DefaultDataSource wraps the OkHttp factory, so non-HTTP URIs such as local
                    // files or assets go to its other sources.
                    val dataSourceFactory = DefaultDataSource.Factory(activity, httpDataSourceFactory)

                    val renderersFactory = DefaultRenderersFactory(activity)
                    // PREFER tries extension renderers before the platform ones.
                    renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
                    if (AppSettings.decoderMode() == "software") {
                        // Software mode keeps decoders that are not marked hardware-accelerated,
                        // plus any decoder whose name starts with c2.android. or OMX.google., and
                        // drops all other decoders.
                        renderersFactory.setMediaCodecSelector(MediaCodecSelector { mimeType, requiresSecureDecoder, requiresTunnelingDecoder -> MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder).filter { !it.hardwareAccelerated || it.name.startsWith("c2.android.") || it.name.startsWith("OMX.google.") } })
                    }

                    // These buffer durations are a 32 s minimum, a 64 s maximum, 2 s before
                    // playback starts and 5 s before it resumes after a rebuffer.
                    val loadControl = DefaultLoadControl.Builder()
                        .setBufferDurationsMs(32000, 64000, 2000, 5000)
                        .build()

                    // Only clearkey gets a local session manager. Any other drmType leaves
                    // drmSessionManager null here, but ExoPlaybackEngine.play still receives the
                    // type and key.
                    val drmSessionManager: DefaultDrmSessionManager? = if (isDrmActive && currentDrmType == "clearkey") {
                        val drmKey = currentDrmKey!!
                        // ClearKey 密钥格式: "KID十六进制:KEY十六进制"
                        val keyJson: String? = try {
                            // Splitting on a colon must give exactly two parts. The kid and key
                            // hex are turned into bytes, encoded as URL-safe Base64 without
                            // padding, and wrapped in a JSON key set with kty oct and type
                            // temporary.
                            val parts = drmKey.split(":")
                            if (parts.size == 2) {
                                val kidHex = parts[0].trim()
                                val keyHex = parts[1].trim()
                                val kidBytes = PlayerState.hexToBytes(kidHex)
                                val keyBytes = PlayerState.hexToBytes(keyHex)
                                val kidBase64 = Base64.encodeToString(kidBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).trim()
                                val keyBase64 = Base64.encodeToString(keyBytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
                                "{\"keys\":[{\"kty\":\"oct\",\"kid\":\"" + kidBase64 + "\",\"k\":\"" +
                                    keyBase64.trim() + "\"}],\"type\":\"temporary\"}"
                            } else {
                                null
                            }
                        } catch (e: Exception) {
                            // Any exception during the conversion is printed and treated as a
                            // missing key.
                            e.printStackTrace()
                            null
                        }
                        if (keyJson != null) {
                            // LocalMediaDrmCallback answers every key request with this fixed
                            // JSON, so no license server is contacted.
                            DefaultDrmSessionManager.Builder()
                                .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                                .build(LocalMediaDrmCallback(keyJson.toByteArray()))
                        } else {
                            // A malformed key leaves the session manager off, even though
                            // isDrmActive has already forced the rebuild and the ExoPlayer choice.
                            null
                        }
                    } else {
                        null
                    }

                    val extractorsFactory = DefaultExtractorsFactory()
                    // This flag lets the TS extractor treat non-IDR keyframes as sync points, so
                    // playback can start from them.
                    extractorsFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES)
                    val mediaSourceFactory = DefaultMediaSourceFactory(activity, extractorsFactory)
                    mediaSourceFactory.setDataSourceFactory(dataSourceFactory)
                    if (drmSessionManager != null) {
                        // Without a session manager, the factory keeps its default DRM handling.
                        mediaSourceFactory.setDrmSessionManagerProvider(FixedResponseFunction(drmSessionManager))
                    }

                    val exoPlayer = ExoPlayer.Builder(activity, renderersFactory)
                        .setMediaSourceFactory(mediaSourceFactory)
                        .setLoadControl(loadControl)
                        .build()
                    // The new player and view are published in PlayerState so that later loads can
                    // reuse them.
                    PlayerState.exoPlayer = exoPlayer
                    exoPlayer.addListener(PlaybackEventListener())
                    playerView.player = PlayerState.exoPlayer
                    PlayerState.videoView = playerView
                }

                // Playback is launched in its own Main-thread scope rather than in the scope
                // parameter, so cancelling that scope does not cancel this play call.
                CoroutineScope(Dispatchers.Main).launch {
                    ExoPlaybackEngine.play(isDrmActive, currentDrmType, currentDrmKey, streamUrl, proxyUrl)
                }
                // The stall and reset jobs start after play is queued, and the stalled callback
                // runs once right away.
                PlayerState.startStallJob()
                PlayerState.startResetJob()
                PlayerState.stalledCallback?.invoke()
                // videoView is non-null here, because it was either just set or the reuse check
                // required a PlayerView.
                videoView = PlayerState.videoView!!
            } else {
                var proxyUrl = ""
                val actualUrl: String

                // 解析 "代理协议://主机:端口/真实地址" 形式的链接
                val parserProxy = Regex("^(sk|socks5|proxy|http|https):/?/?([^/&\uff06]+)[/&\uff06](https?://.*)$", RegexOption.IGNORE_CASE).find(targetUrl)
                // The parsing matches the ExoPlayer branch, but here the stream URL goes into
                // actualUrl.
                if (parserProxy != null) {
                    val scheme = parserProxy.groupValues[1].lowercase()
                    proxyUrl = "${scheme.replace("proxy", "http")}://${parserProxy.groupValues[2]}"
                    actualUrl = parserProxy.groupValues[3]
                } else {
                    actualUrl = targetUrl
                }

                // An existing SurfaceView is reused, and play is launched at once with the parsed
                // URL and proxy.
                if (PlayerState.videoView is SurfaceView) {
                    PlayerState.startStallJob()
                    PlayerState.startResetJob()
                    PlayerState.stalledCallback?.invoke()

                    CoroutineScope(Dispatchers.Main).launch { MpvPlaybackEngine.play(actualUrl, proxyUrl = proxyUrl) }
                    videoView = PlayerState.videoView!!
                } else {
                    // 切换到 SurfaceView 之前释放之前的播放器
                    PlayerState.release()

                    // A new SurfaceView hands the proxy and URL to SurfaceCallback on its holder,
                    // and pendingUrl keeps the URL in PlayerState. Unlike the reuse path, no play
                    // call is launched here.
                    val sv = SurfaceView(activity)
                    sv.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    sv.holder.addCallback(SurfaceCallback(activity, proxyUrl, actualUrl))
                    PlayerState.pendingUrl = actualUrl
                    PlayerState.videoView = sv
                    videoView = sv
                }
            }

            // 在添加 View 之前检查协程是否仍然活跃
            if (!scope.isActive) {
                // A cancelled load releases whatever player it set up and adds no view.
                PlayerState.release()
                return
            }

            // A reused view is still attached, and addView throws IllegalStateException for a view
            // that already has a parent.
            if (videoView.parent == null) {
                activity.playerContainer.addView(videoView)
            }
        }
    }
}
