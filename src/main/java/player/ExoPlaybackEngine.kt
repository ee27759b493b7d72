/*
 * Starts ExoPlayer playback of a stream URL. It picks an HLS or DASH MIME type from the URL or,
 * failing that, from a detector run on the IO dispatcher. It then builds a MediaItem, adds a
 * ClearKey DRM configuration when asked, records the URL in PlayerState and prepares the shared
 * player. The player must already exist in PlayerState.exoPlayer.
 */
package player

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import app.playback.MimeTypeDetector
import app.playback.PlayerState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** ExoPlayer 内核：把流地址交给 PlaybackLoader 建好的 PlayerState.exoPlayer 播放 */
object ExoPlaybackEngine {

    suspend fun play(isDrmActive: Boolean, drmType: String?, drmKey: String?, streamUrl: String, proxyUrl: String) {
        // Matching uses the lowercased URL, so ".M3U8" also selects HLS. The test is a substring
        // check, so ".mpd" anywhere, even in the query string, selects DASH.
        val lowerUrl = streamUrl.lowercase()
        // 地址看不出类型时，用 HEAD 请求（走同一个代理）的 Content-Type 判断 HLS / DASH
        val mimeType: String? = when {
            lowerUrl.contains(".m3u8") -> MimeTypes.APPLICATION_M3U8
            lowerUrl.contains(".mpd") -> MimeTypes.APPLICATION_MPD
            else -> {
                val proxy = Ref.ObjectRef<String>()
                proxy.element = proxyUrl
                withContext(Dispatchers.IO) {
                    MimeTypeDetector(streamUrl, null, proxy).invokeSuspend(Unit) as String?
                }
            }
        }

        // With no player the call ends here, after any detection, and leaves currentUrl unchanged.
        val player = PlayerState.exoPlayer ?: return
        val builder = MediaItem.Builder().setUri(streamUrl)
        // A null detector result leaves the MIME type unset, and ExoPlayer then infers the format
        // itself.
        if (mimeType != null) {
            builder.setMimeType(mimeType)
        }
        // ClearKey 的 DrmSessionManager 已在 PlaybackLoader 的 MediaSourceFactory 中设置
        if (isDrmActive && drmType == "clearkey" && !drmKey.isNullOrBlank()) {
            builder.setDrmConfiguration(MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID).build())
        }
        PlayerState.currentUrl = streamUrl
        player.setMediaItem(builder.build())
        player.prepare()
        player.playWhenReady = true
    }
}
