/*
 * Ties MPV's lifecycle to a SurfaceView. On creation it creates and configures the MPV core once
 * under PlayerState.lock, attaches the surface and starts playing the pending or target URL. Size
 * changes are passed on, and on destruction video output is turned off and the surface detached.
 * The mpvInitialized flag, set only after a successful attach, guards every later MPV call here
 * and in MpvPlaybackEngine.
 */
package player

import android.view.SurfaceHolder
import app.epg.AppSettings
import app.playback.MpvEventObserver
import app.playback.PlayerState
import app.proxy.MihomoTask
import com.brivetor.tvplayer.MainActivity
import `is`.xyz.mpv.MPVLib
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** MPV 的 SurfaceView 回调：surface 就绪后初始化 MPV 并播放 PlayerState.pendingUrl */
class SurfaceCallback(private val activity: MainActivity, private val proxyUrl: String, private val targetUrl: String) : SurfaceHolder.Callback {

    override fun surfaceCreated(holder: SurfaceHolder) {
        val mpv = MPVLib.INSTANCE
        try {
            synchronized(PlayerState.lock) {
                // Create and init run only the first time. A recreated surface only reattaches, so
                // the earlier options and observers remain.
                if (!PlayerState.mpvInitialized) {
                    mpv.create(activity)
                    // The "software" mode turns hardware decoding off. Every other mode uses
                    // mediacodec-copy.
                    mpv.setOptionString("hwdec", if (AppSettings.decoderMode() == "software") "no" else "mediacodec-copy")
                    mpv.setOptionString("gpu-context", "android")
                    mpv.init()
                    mpv.observeProperty("playback-time", MPVLib.MPV_FORMAT_DOUBLE)
                    mpv.observeProperty("eof-reached", MPVLib.MPV_FORMAT_FLAG)
                    mpv.observeProperty("paused-for-cache", MPVLib.MPV_FORMAT_FLAG)
                    mpv.addObserver(MpvEventObserver(targetUrl))
                }
                mpv.attachSurface(holder.surface)
                mpv.setPropertyString("vo", "gpu")
                PlayerState.mpvInitialized = true
            }
        } catch (e: Throwable) {
            // MPV 内核无法加载：切换到 EXO
            activity.runOnUiThread(MihomoTask(activity, 2))
            // Any Throwable, including a native library failing to load, ends here before the jobs
            // or playback start.
            return
        }

        PlayerState.startStallJob()
        PlayerState.startResetJob()
        PlayerState.stalledCallback?.invoke()
        // pendingUrl is set by MpvPlaybackEngine.play even before init, so it wins over the URL
        // given at construction.
        val url = PlayerState.pendingUrl ?: targetUrl
        // A new main-dispatcher scope runs the suspend play call, which may use the IO dispatcher
        // for proxy detection.
        CoroutineScope(Dispatchers.Main).launch { MpvPlaybackEngine.play(url, proxyUrl = proxyUrl) }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        synchronized(PlayerState.lock) {
            if (PlayerState.mpvInitialized) {
                MPVLib.INSTANCE.setPropertyString("android-surface-size", "${width}x$height")
            }
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        synchronized(PlayerState.lock) {
            if (PlayerState.mpvInitialized) {
                // Output is set to null before the surface is detached, and surfaceCreated
                // restores "gpu" on the next surface.
                MPVLib.INSTANCE.setPropertyString("vo", "null")
                MPVLib.INSTANCE.detachSurface()
            }
        }
    }
}
