package live.tronix.tv.player

import android.view.View
import android.widget.FrameLayout
import com.getcapacitor.JSObject

/**
 * A playback engine other than ExoPlayer (the mpv engine), as the player
 * plugin drives it: one screen's view, its controls, its clock, its tracks
 * and its stats.
 */
interface PlayerEngine {
    /** The engine's name in stats and reports. */
    val id: String
    /** The view the picture is drawn on, once attached. */
    val view: View?
    val paused: Boolean

    /** Adds the engine's view to [box] at [index]. */
    fun attach(box: FrameLayout, index: Int)
    fun load(url: String, live: Boolean, startMs: Long, subtitles: List<SideSubtitle>, play: Boolean)
    fun play()
    fun pause()
    fun seekTo(ms: Long)
    fun stop()
    /** 1.0 is 100%. */
    fun setVolume(volume: Float)
    fun setAudioEnabled(enabled: Boolean)

    fun positionMs(): Long
    fun durationMs(): Long
    fun bufferedAheadMs(): Long
    fun isPlaying(): Boolean
    /** The last HTTP status the stream's reads saw, 0 if none. */
    fun lastHttpStatus(): Int
    fun audioOnly(): Boolean

    fun tracks(kind: TrackKind): List<EngineTrack>
    fun setCaptions(show: Boolean)
    /** [id] as [tracks] gives it; "-1" turns the kind off. */
    fun selectTrack(kind: TrackKind, id: String)
    /** Puts the engine's decoder and format stats into [o]. */
    fun fillStats(o: JSObject)
    fun release()

    /** What the engine reports, on the main thread. */
    interface Listener {
        /** [status] is the last HTTP status seen, 0 if none. */
        fun onFailed(status: Int)
        fun onTracksChanged()
        fun onPaused(paused: Boolean)
        fun onEnded()
        fun onVideoSize(width: Int, height: Int)
        fun onFirstFrame()
        fun onBuffering(buffering: Boolean)
        fun onPlaying(playing: Boolean)
    }

    /** A subtitle file loaded beside the stream. */
    data class SideSubtitle(val url: String, val label: String, val lang: String)

    enum class TrackKind { AUDIO, SUBTITLE }

    data class EngineTrack(
        val id: String,
        val label: String,
        val lang: String,
        val codec: String,
        val selected: Boolean,
        val channels: Int,
    )
}
