/*
 * Plays streams through libmpv inside the app process, drawing on a TextureView and sending every
 * URL through a local StreamProxy. The companion start() creates mpv, applies options, initialises
 * it and registers this engine as property, event and (with zero-copy) log observer, and only one
 * instance may run until release(). load() resets a set of state flags and sends a loadfile
 * command, or holds it until attach()'s surface arrives. mpv callbacks are posted to the main
 * thread, where they advance those flags and report changes through the listener. updatePlaying()
 * folds the flags into one playing value, and release() tears everything down in a fixed order.
 */
package live.tronix.tv.player.mpv

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Display
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.getcapacitor.JSObject
import dev.jdtech.mpv.MPVLib
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import live.tronix.tv.player.PlayerEngine
import live.tronix.tv.player.VodStartReport
import org.json.JSONArray
import org.json.JSONObject

/**
 * The mpv engine: libmpv embedded in-process, rendering through vo=gpu
 * (gpu-context=android) onto a TextureView, with hardware decoding through
 * MediaCodec. Every stream and sideloaded subtitle goes through a local
 * StreamProxy.
 */
class MpvEngine private constructor(
    private val ctx: Context,
    private val listener: PlayerEngine.Listener,
    private val proxy: StreamProxy,
    private val lowRam: Boolean,
    private val zeroCopy: Boolean,
) : PlayerEngine, MPVLib.EventObserver {

    /**
     * Every mpv property and event callback is reposted here, so the flags they change are updated
     * on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    override val id = "mpv"

    /** False after release() — every native call checks it first. */
    @Volatile
    private var alive = false

    /**
     * Created once by attach(); surface wraps its SurfaceTexture, and surfaceAttached is true only
     * between mpv's attachSurface and detachSurface, deciding whether load() sends its command now
     * or holds it.
     */
    private var textureView: TextureView? = null
    private var surface: Surface? = null
    private var surfaceAttached = false

    /** A start that arrived before the surface did — held until the surface does. */
    private var pendingLoad: Array<String>? = null

    /**
     * Sideloaded subtitles for the current load, added on FILE_LOADED and then cleared; stop()
     * also clears them.
     */
    private var pendingSubs: List<PlayerEngine.SideSubtitle> = emptyList()
    /**
     * The user's caption choice; it only affects live streams, through sid=no at load time and
     * applyCaptionTrack().
     */
    private var captions = false

    /**
     * Live by default; durationMs() reports 0 and seekable() false while this is set.
     */
    private var live = true
    /**
     * loading runs from load() to PLAYBACK_RESTART; started is set by START_FILE only during a
     * load and gates the end and idle-failure reports; stopped is true until the first load.
     */
    private var loading = false
    private var started = false
    private var firstFrame = false
    private var eof = false
    private var stopped = true
    private var buffering = false
    /**
     * Mirrors mpv's pause property through the observer, so play() and pause() change it only once
     * mpv reports back.
     */
    override var paused = false
        private set
    /**
     * The last value sent to listener.onPlaying, so updatePlaying() reports only changes.
     */
    private var playing = false

    /**
     * Posted STATS_FIRST_MS after each first frame; it logs one line and repeats every
     * STATS_EVERY_MS only while debug logging is enabled for STATS_TAG, and it stops once stopped
     * or released.
     */
    private val statsLog = object : Runnable {
        override fun run() {
            if (!alive || stopped || !firstFrame) return
            Log.i(STATS_TAG, statsLine())
            if (Log.isLoggable(STATS_TAG, Log.DEBUG)) main.postDelayed(this, STATS_EVERY_MS)
        }
    }

    override val view: View? get() = textureView

    /**
     * Every mpv option goes through here so a refused one is visible in the
     * log; refused options come back as a negative status from mpv.
     */
    private fun opt(name: String, value: String) {
        val rc = MPVLib.setOptionString(name, value)
        if (rc < 0) Log.w(TAG, "mpv did not take option $name ($rc)")
    }

    /** Options set before MPVLib.init(). */
    private fun applyOptions() {
        // mpv reads no config files, so only the options below apply.
        opt("config", "no")
        opt("vo", "gpu")
        opt("gpu-context", "android")
        // Compiled shaders are cached in an app-owned directory.
        shaderCacheDir()?.let { opt("gpu-shader-cache-dir", it) }
        opt("opengl-es", "yes")
        opt("profile", "fast")
        // Zero-copy first when enabled, with copy mode next in mpv's list; a
        // failing no-copy path demotes the device to copy mode (see
        // zeroCopyWatch).
        opt(
            "hwdec",
            if (zeroCopy) "mediacodec,mediacodec-copy" else "mediacodec-copy",
        )
        // Hardware decoding is restricted to these codecs; anything else decodes in software.
        opt("hwdec-codecs", "h264,hevc,mpeg4,mpeg2video,vp8,vp9,av1")

        // With keepaspect off, the picture is stretched to fill the TextureView.
        opt("keepaspect", "no")
        // Frame timing follows the audio clock, and late frames are dropped at the video output.
        opt("video-sync", "audio")
        opt("framedrop", "vo")
        opt("interpolation", "no")
        opt("deinterlace", "no")
        // Tell mpv the panel's refresh rate when it is in a plausible range.
        displayFps()?.let { opt("display-fps-override", "%.3f".format(Locale.US, it)) }

        // Decoder: four threads on low-RAM boxes, automatic otherwise. Loop
        // filter skipped on non-reference frames only.
        opt("vd-lavc-threads", if (lowRam) "4" else "0")
        opt("vd-lavc-skiploopfilter", "nonref")

        // Audio outputs are tried in this order; with no usable device, playback continues on the
        // null output instead of failing.
        opt("ao", "audiotrack,opensles")
        opt("audio-fallback-to-null", "yes")
        // Matches setVolume's 1.5 cap, which maps to 150.
        opt("volume-max", "150")

        // No window until a surface exists; the surface callback turns it on and detachSurface
        // turns it off again.
        opt("force-window", "no")
        // idle keeps mpv running with no file, which is what idle-active reports after a failed
        // start; keep-open holds the last frame so eof-reached is raised instead of the file
        // unloading.
        opt("idle", "yes")
        opt("keep-open", "yes")
        // OSD, default key bindings, scripts and ytdl are all off, so mpv only plays what loadfile
        // hands it.
        opt("osd-level", "0")
        opt("input-default-bindings", "no")
        opt("input-vo-keyboard", "no")
        opt("osc", "no")
        opt("load-scripts", "no")
        opt("ytdl", "no")
        opt("save-position-on-quit", "no")

        // Demuxer cache, sized by the device's RAM.
        opt("cache", "yes")
        // These sizes, with cache-secs, are repeated in fillStats' loadProfile text.
        opt("demuxer-max-bytes", if (lowRam) "32MiB" else "64MiB")
        opt("demuxer-max-back-bytes", if (lowRam) "8MiB" else "16MiB")
        opt("demuxer-readahead-secs", "20")
        opt("cache-secs", "20")
        // A cache pause resumes once 2 s are buffered.
        opt("cache-pause-wait", "2")
        // A dead channel fails after 20 s.
        opt("network-timeout", "20")
        // Let FFmpeg reconnect on network errors.
        opt("stream-lavf-o", "reconnect_on_network_error=1")

        // Captions: create a track for embedded closed captions; subtitles
        // scale with the window.
        opt("sub-create-cc-track", "yes")
        opt("sub-scale-with-window", "yes")
        // Subtitles use a system sans copied into app files and selected by
        // family name.
        subtitleFont()?.let { (dir, family) ->
            opt("sub-font-provider", "none")
            opt("sub-fonts-dir", dir)
            opt("sub-font", family)
        }

    }

    /** The shader cache directory, or null if it cannot be created. */
    private fun shaderCacheDir(): String? = try {
        // The mkdirs result is not checked; takeIf accepts a directory that already existed or was
        // just made, and any failure returns null so the option is skipped.
        File(ctx.cacheDir, "mpv-shaders").apply { mkdirs() }
            .takeIf { it.isDirectory }
            ?.absolutePath
    } catch (_: Exception) { null }

    /**
     * Copies the first available system sans into a private font directory
     * (unless an equal-sized copy is already there) and returns that
     * directory with the font's family name.
     */
    private fun subtitleFont(): Pair<String, String>? = try {
        val dir = File(ctx.filesDir, "mpv-fonts")
        // The first font in SUBTITLE_FONTS that exists on the device wins; for example, with no
        // Roboto file, DroidSans is used.
        SUBTITLE_FONTS.firstNotNullOfOrNull { (path, family) ->
            val system = File(path)
            if (!system.isFile) return@firstNotNullOfOrNull null
            val private = File(dir, system.name)
            if (!private.isFile || private.length() != system.length()) {
                dir.mkdirs()
                system.copyTo(private, overwrite = true)
            }
            dir.absolutePath to family
        }
    } catch (e: Exception) {
        Log.w(TAG, "No subtitle font: ${e.javaClass.simpleName}")
        null
    }

    /**
     * The default display's refresh rate, or null outside 23–241 Hz; 59.94 passes and is written
     * as "59.940".
     */
    private fun displayFps(): Float? = try {
        (ctx.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager)
            ?.getDisplay(Display.DEFAULT_DISPLAY)
            ?.refreshRate
            ?.takeIf { it in 23f..241f }
    } catch (_: Exception) { null }

    /**
     * The four flag properties arrive through the Boolean eventProperty overload; track-list is
     * observed without a value and is reread through trackList() when it changes.
     */
    private fun observe() {
        MPVLib.observeProperty("pause", FORMAT_FLAG)
        MPVLib.observeProperty("paused-for-cache", FORMAT_FLAG)
        MPVLib.observeProperty("eof-reached", FORMAT_FLAG)
        MPVLib.observeProperty("idle-active", FORMAT_FLAG)
        MPVLib.observeProperty("track-list", FORMAT_NONE)
    }

    // ---- lifecycle ----

    override fun attach(box: FrameLayout, index: Int) {
        // A second attach() does nothing, even for a different container.
        if (textureView != null) return
        val tv = TextureView(box.context)
        tv.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                // After release() a late surface is ignored, leaving surface null.
                if (!alive) return
                val created = Surface(st)
                surface = created
                MPVLib.attachSurface(created)
                surfaceAttached = true
                // mpv gets the surface size before the vo is switched back on.
                MPVLib.setPropertyString("android-surface-size", "${w}x$h")
                // With a surface in place, turn the window and the gpu vo back
                // on, then run a start that was held for the surface.
                opt("force-window", "yes")
                MPVLib.setPropertyString("vo", "gpu")
                val load = pendingLoad
                if (load != null) {
                    pendingLoad = null
                    // A load held by load() while there was no surface runs here, once.
                    MPVLib.command(load)
                }
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                if (!alive || !surfaceAttached) return
                // Size changes reach mpv only while a surface is attached.
                MPVLib.setPropertyString("android-surface-size", "${w}x$h")
            }

            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                detachSurface()
                // Returning true lets TextureView release the SurfaceTexture itself.
                return true
            }

            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
        // The index is clamped to the child count, so index 5 in a box with 2 children inserts at
        // position 2.
        box.addView(
            tv,
            index.coerceIn(0, box.childCount),
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER,
            ),
        )
        textureView = tv
    }

    /**
     * Called when the texture is destroyed and from release(); mpv calls happen only while alive
     * and attached, but the Java Surface is always released.
     */
    private fun detachSurface() {
        if (alive && surfaceAttached) {
            // Park the vo before the surface goes.
            MPVLib.setPropertyString("vo", "null")
            opt("force-window", "no")
            MPVLib.detachSurface()
        }
        surfaceAttached = false
        surface?.release()
        surface = null
    }

    override fun load(
        url: String,
        live: Boolean,
        startMs: Long,
        subtitles: List<PlayerEngine.SideSubtitle>,
        play: Boolean,
    ) {
        if (!alive) return
        // Unpauses before the new file loads; when play is false, the pause state is left as it
        // was.
        if (play) MPVLib.setPropertyBoolean("pause", false)
        // Registrations from the previous stream are dropped before the new URL is registered.
        proxy.clear()
        this.live = live
        stopped = false
        loading = true
        started = false
        firstFrame = false
        eof = false
        // Stats logging stops until the next first frame.
        main.removeCallbacks(statsLog)
        // Buffering is reported at once; because firstFrame is now false, updatePlaying() reports
        // not playing.
        setBuffering(true)
        updatePlaying()

        // A URL the relay refuses is reported with status 0, and no command is sent.
        val handle = proxy.register(url) ?: run {
            listener.onFailed(0)
            return
        }
        pendingSubs = subtitles
        val options = ArrayList<String>()
        // The start offset rides the loadfile options.
        if (startMs > 0) options += "start=" + "%.3f".format(Locale.US, startMs / 1000.0)
        // mpv fills the cache before playback starts, for both live and VOD.
        options += "cache-pause-initial=yes"
        // Live: resume after 1 s of cache until the first frame; raised back
        // to 2 s once the picture is up.
        if (live) options += "cache-pause-wait=1"
        // Live: captions stay off unless the user turns them on.
        if (live && !captions) options += "sid=no"

        // Example: a VOD at startMs 90500 gets "start=90.500,cache-pause-initial=yes"; live with
        // captions off gets "cache-pause-initial=yes,cache-pause-wait=1,sid=no".
        val cmd = arrayOf("loadfile", handle, "replace", "-1", options.joinToString(","))
        if (surfaceAttached) MPVLib.command(cmd) else pendingLoad = cmd
    }

    /**
     * Only mpv's pause property is written; paused and onPaused follow when the observer reports
     * the change.
     */
    override fun play() {
        if (!alive) return
        MPVLib.setPropertyBoolean("pause", false)
    }

    override fun pause() {
        if (!alive) return
        MPVLib.setPropertyBoolean("pause", true)
    }

    /**
     * Jumps over KEYFRAME_SEEK_MS seek to keyframes; at 10 s, a seek to 50 s (40 s away) uses
     * keyframes, while a seek to 35 s is exact; negative targets clamp to 0.
     */
    override fun seekTo(ms: Long) {
        if (!alive || stopped) return
        val target = ms.coerceAtLeast(0)
        val jump = abs(target - positionMs())
        val mode = if (jump > KEYFRAME_SEEK_MS) "absolute+keyframes" else "absolute"
        MPVLib.command(arrayOf("seek", "%.3f".format(Locale.US, target / 1000.0), mode))
    }

    /**
     * Flags are reset directly without listener calls; this can run after release() because only
     * the mpv command checks alive.
     */
    override fun stop() {
        main.removeCallbacks(statsLog)
        pendingLoad = null
        pendingSubs = emptyList()
        stopped = true
        loading = false
        started = false
        firstFrame = false
        eof = false
        buffering = false
        playing = false
        if (alive) MPVLib.command(arrayOf("stop"))
        proxy.clear()
    }

    override fun setVolume(volume: Float) {
        // 1.0 is 100%; up to 150% is allowed (volume-max).
        if (!alive) return
        // Example: 0.8 becomes 80 and 2.0 is clamped to 150.
        MPVLib.setPropertyDouble("volume", (volume.coerceIn(0f, 1.5f) * 100f).toDouble())
    }

    override fun setAudioEnabled(enabled: Boolean) {
        if (!alive) return
        MPVLib.setPropertyString("aid", if (enabled) "auto" else "no")
    }

    // ---- clock ----

    private fun doubleProperty(name: String): Double? =
        if (!alive) null else try { MPVLib.getPropertyDouble(name) } catch (_: Exception) { null }
    /**
     * These readers return null after release or when mpv throws, and callers fall back to 0,
     * false or "-".
     */
    private fun intProperty(name: String): Int? =
        if (!alive) null else try { MPVLib.getPropertyInt(name) } catch (_: Exception) { null }
    private fun stringProperty(name: String): String? =
        if (!alive) null else try { MPVLib.getPropertyString(name) } catch (_: Exception) { null }
    private fun flagProperty(name: String): Boolean? =
        if (!alive) null else try { MPVLib.getPropertyBoolean(name) } catch (_: Exception) { null }

    /**
     * time-pos is in seconds: 12.3456 becomes 12345 ms, and an unreadable value becomes 0.
     */
    override fun positionMs(): Long =
        if (stopped) 0L else (doubleProperty("time-pos")?.times(1000.0))?.toLong()?.coerceAtLeast(0) ?: 0L

    override fun durationMs(): Long =
        if (stopped || live) 0L else (doubleProperty("duration")?.times(1000.0))?.toLong()?.coerceAtLeast(0) ?: 0L

    /**
     * How much media the demuxer holds ahead of the play position, converted from seconds to ms.
     */
    override fun bufferedAheadMs(): Long =
        if (stopped) 0L else (doubleProperty("demuxer-cache-duration")?.times(1000.0))
            ?.toLong()?.coerceAtLeast(0) ?: 0L

    /**
     * The cached value from updatePlaying(); mpv is not queried.
     */
    override fun isPlaying(): Boolean = playing

    /**
     * VOD only: mpv's seekable flag when it reports one, otherwise whether
     * the duration is known.
     */
    fun seekable(): Boolean {
        if (stopped || live) return false
        flagProperty("seekable")?.let { return it }
        return durationMs() > 0
    }

    /**
     * True only while mpv has the TextureView's surface attached.
     */
    val surfaceReady: Boolean get() = surfaceAttached

    /**
     * After the first frame, a video stream whose output is not configured
     * counts as broken; audio-only streams are exempt.
     */
    fun videoBroken(): Boolean {
        if (!alive || stopped || !firstFrame) return false
        if (audioOnly()) return false
        // An unreadable vo-configured (null) does not count as broken.
        return flagProperty("vo-configured") == false
    }

    /** The last HTTP status the relay saw. */
    override fun lastHttpStatus(): Int = proxy.lastHttpStatus

    /**
     * False until START_FILE has set started; after that, an unreadable vid property counts as
     * audio-only.
     */
    override fun audioOnly(): Boolean {
        if (stopped || !started) return false
        // No vid property, or vid = "no"/"false", means there is no video.
        val vid = stringProperty("vid") ?: return true
        return vid == "no" || vid == "false"
    }

    // ---- tracks ----

    private fun trackList(): JSONArray? =
        stringProperty("track-list")?.let {
            // A malformed track-list yields null, which callers treat as no tracks.
            try { JSONArray(it) } catch (_: Exception) { null }
        }

    /**
     * Every kind other than AUDIO maps to subtitles; ids get an "a:" or "s:" prefix that
     * selectTrack() strips again.
     */
    override fun tracks(kind: PlayerEngine.TrackKind): List<PlayerEngine.EngineTrack> {
        if (stopped) return emptyList()
        val list = trackList() ?: return emptyList()
        val type = if (kind == PlayerEngine.TrackKind.AUDIO) "audio" else "sub"
        val prefix = if (kind == PlayerEngine.TrackKind.AUDIO) "a:" else "s:"
        val out = ArrayList<PlayerEngine.EngineTrack>()
        for (i in 0 until list.length()) {
            val t = list.optJSONObject(i) ?: continue
            if (t.optString("type") != type) continue
            // Tracks without a valid id are skipped.
            val id = t.optInt("id", -1)
            if (id < 0) continue
            // Fallback example: a third kept track with no title, language or codec is labelled
            // "Track 3", because the number counts tracks already kept.
            var label = t.optString("title", "")
            val lang = t.optString("lang", "")
            val codec = t.optString("codec", "")
            if (label.isBlank()) {
                // Untitled tracks: EIA-608 captions as CC1, else the
                // language, the codec, or a numbered fallback.
                label = when {
                    codec.startsWith("eia_608") -> "Closed Captions (CC1)"
                    lang.isNotBlank() -> lang
                    codec.isNotBlank() -> codecLabel(codec)
                    else -> "Track ${out.size + 1}"
                }
            }
            // channels is 0 when mpv reports no demux-channel-count.
            out += PlayerEngine.EngineTrack(
                id = "$prefix$id",
                label = label,
                lang = lang,
                codec = codec,
                selected = t.optBoolean("selected", false),
                channels = t.optInt("demux-channel-count", 0),
            )
        }
        return out
    }

    /**
     * Used only for untitled track labels, so names can differ from codecName(): ac3 is "Dolby
     * Digital" here but "AC3" in the stats.
     */
    private fun codecLabel(codec: String): String = when (codec) {
        "aac" -> "AAC"
        "ac3" -> "Dolby Digital"
        "eac3" -> "Dolby Digital+"
        "truehd" -> "TrueHD"
        "dts" -> "DTS"
        "mp3", "mp2" -> codec.uppercase(Locale.US)
        else -> codec
    }

    /**
     * The choice is kept even after release and is read again at the next load() for sid=no.
     */
    override fun setCaptions(show: Boolean) {
        captions = show
        if (alive) applyCaptionTrack()
    }

    /** Live-only invariant: hidden captions means no selected subtitle track. */
    private fun applyCaptionTrack() {
        // VOD subtitle selection is never changed here.
        if (!alive || stopped || !live) return
        // With captions on but no EIA-608 track, sid is set to "no".
        val wanted = if (captions) captionTrackId() ?: "no" else "no"
        // sid is only written when it differs, since this runs on every track-list change.
        if (stringProperty("sid") != wanted) {
            MPVLib.setPropertyString("sid", wanted)
        }
    }

    /** mpv's id of the first embedded EIA-608 subtitle track. */
    private fun captionTrackId(): String? {
        val list = trackList() ?: return null
        for (i in 0 until list.length()) {
            val t = list.optJSONObject(i) ?: continue
            if (t.optString("type") == "sub" && t.optString("codec").startsWith("eia_608")) {
                val id = t.optInt("id", -1)
                if (id >= 0) return id.toString()
            }
        }
        return null
    }

    /**
     * "-1" turns the track off; "a:3" and a bare "3" both give "3" because substringAfter returns
     * the whole string when there is no colon; anything non-numeric is ignored. The kind, not the
     * prefix, picks aid or sid.
     */
    override fun selectTrack(kind: PlayerEngine.TrackKind, id: String) {
        if (!alive || stopped) return
        val property = if (kind == PlayerEngine.TrackKind.AUDIO) "aid" else "sid"
        val value = when (id) {
            "-1" -> "no"
            else -> {
                val raw = id.substringAfter(':')
                if (raw.isEmpty() || !raw.all { it.isDigit() }) return
                raw
            }
        }
        MPVLib.setPropertyString(property, value)
    }

    // ---- fill ----

    override fun fillStats(o: JSObject) {
        // The decoder label comes from hwdec-current; with no video-format, the video decoder is
        // reported as JSON null.
        val hwdec = stringProperty("hwdec-current")
        val videoFormat = stringProperty("video-format")
        val videoDecoder = if (videoFormat.isNullOrEmpty()) {
            JSONObject.NULL
        } else if (hwdec.isNullOrEmpty() || hwdec == "no") {
            "FFmpeg (software)"
        } else {
            "MediaCodec ($hwdec)"
        }
        o.put("videoDecoder", videoDecoder)
        o.put("videoFormat", describeVideo(videoFormat) ?: JSONObject.NULL)
        // mpv gives no rendered-frame count here, so it is always null.
        o.put("renderedFrames", JSONObject.NULL)
        // Frames dropped by the vo and by the decoder, in one number.
        val dropped = (intProperty("frame-drop-count") ?: 0) +
            (intProperty("decoder-frame-drop-count") ?: 0)
        // The drop count is only reported once a first frame of an actual video stream is up.
        o.put("droppedFrames", if (firstFrame && !videoFormat.isNullOrEmpty()) dropped else JSONObject.NULL)
        val audio = stringProperty("audio-codec-name")
        // Audio is labelled software decoding whenever an audio codec is present.
        o.put("audioDecoder", if (audio.isNullOrEmpty()) JSONObject.NULL else "FFmpeg (software)")
        o.put("audioFormat", describeAudio(audio) ?: JSONObject.NULL)
        // Mirrors demuxer-max-bytes and cache-secs from applyOptions().
        o.put("loadProfile", "mpv · ${if (lowRam) "32" else "64"} MB / 20 s · ${MpvSupport.LIB_LABEL}")
    }

    /**
     * Example: h264, 1920x1080, 29.97 fps at 4,200,000 b/s gives "H.264 1920x1080 29.97fps 4.2
     * Mb/s"; 25.0 fps prints as "25fps".
     */
    private fun describeVideo(codec: String?): String? {
        if (codec.isNullOrEmpty()) return null
        val parts = StringBuilder(codecName(codec))
        val w = intProperty("video-params/w") ?: 0
        val h = intProperty("video-params/h") ?: 0
        if (w > 0 && h > 0) parts.append(' ').append(w).append('x').append(h)
        val fps = doubleProperty("container-fps") ?: 0.0
        if (fps > 0) {
            parts.append(' ')
            val rounded = Math.round(fps)
            // Rates within 0.01 of a whole number print without decimals.
            if (abs(fps - rounded) < 0.01) parts.append(rounded)
            else parts.append("%.2f".format(Locale.US, fps))
            parts.append("fps")
        }
        val bitrate = doubleProperty("video-bitrate") ?: 0.0
        if (bitrate > 0) parts.append(' ').append("%.1f Mb/s".format(Locale.US, bitrate / 1_000_000))
        return parts.toString()
    }

    /**
     * Example: aac, 2 channels, 48000 Hz gives "AAC 2ch 48.0kHz"; unknown fields are left out.
     */
    private fun describeAudio(codec: String?): String? {
        if (codec.isNullOrEmpty()) return null
        val parts = StringBuilder(codecName(codec))
        val channels = intProperty("audio-params/channel-count") ?: 0
        if (channels > 0) parts.append(' ').append(channels).append("ch")
        val rate = intProperty("audio-params/samplerate") ?: 0
        if (rate > 0) {
            parts.append(' ')
                .append("%.1fkHz".format(Locale.US, rate / 1000.0))
        }
        return parts.toString()
    }

    /**
     * One line of raw mpv properties for the stats log; each unreadable or empty value prints as
     * "-".
     */
    internal fun statsLine(): String {
        fun d(p: String) = doubleProperty(p)?.let { "%.3f".format(Locale.US, it) } ?: "-"
        fun i(p: String) = intProperty(p)?.toString() ?: "-"
        fun s(p: String) = stringProperty(p)?.takeIf { it.isNotEmpty() } ?: "-"
        return "live=$live hwdec=${s("hwdec-current")} interop=${s("hwdec-interop")} " +
            "codec=${s("video-format")} ${i("video-params/w")}x${i("video-params/h")} " +
            "${s("video-params/pixelformat")} interlaced=${s("video-frame-info/interlaced")} " +
            "deint=${s("deinterlace-active")} fps=${d("container-fps")} " +
            "vf-fps=${d("estimated-vf-fps")} display-fps=${d("display-fps")} " +
            "est-display-fps=${d("estimated-display-fps")} vsync-jitter=${d("vsync-jitter")} " +
            "avsync=${d("avsync")} drops vo=${i("frame-drop-count")} " +
            "dec=${i("decoder-frame-drop-count")} delayed=${i("vo-delayed-frame-count")} " +
            "mistimed=${i("mistimed-frame-count")} cache=${d("demuxer-cache-duration")}s " +
            "paused-for-cache=${s("paused-for-cache")}"
    }

    /**
     * The match ignores case; unknown codecs are uppercased, so "theora" becomes "THEORA".
     */
    private fun codecName(codec: String): String = when (codec.lowercase(Locale.US)) {
        "h264" -> "H.264"
        "hevc", "h265" -> "HEVC"
        "av1" -> "AV1"
        "vp9" -> "VP9"
        "vp8" -> "VP8"
        "mpeg4" -> "MPEG-4"
        "mpeg2video" -> "MPEG-2"
        "vc1" -> "VC-1"
        "aac" -> "AAC"
        "ac3" -> "AC3"
        "eac3" -> "EAC3"
        "truehd" -> "TrueHD"
        "dts" -> "DTS"
        "mp3" -> "MP3"
        "mp2" -> "MP2"
        "flac" -> "FLAC"
        "opus" -> "Opus"
        "vorbis" -> "Vorbis"
        else -> codec.uppercase(Locale.US)
    }

    // ---- libmpv's callbacks, arriving off mpv's own threads ----
    //
    // Watches mpv's log for the no-copy GL path failing on this device; when
    // it does, the device switches to copy mode for good.
    private val zeroCopyWatch = MPVLib.LogObserver { prefix, level, text ->
        if (zeroCopyGaveUp || level > 20 || !prefix.startsWith("vo")) return@LogObserver
        // Either message prefix counts as the no-copy path failing.
        val dead = text.startsWith("Mapping hardware decoded surface failed") ||
            text.startsWith("Initializing texture for hardware decoding failed")
        if (dead) {
            // Latch on the callback thread; the mpv call runs on the main thread.
            zeroCopyGaveUp = true
            // alive is checked again because release() may run before this posted task does.
            main.post { if (alive) toCopyMode() }
        }
    }

    /**
     * Written and read on mpv's log thread; once set, later matching messages are skipped.
     */
    @Volatile
    private var zeroCopyGaveUp = false

    /**
     * Marks the device as unable to use zero-copy and switches this instance
     * to copy decoding.
     */
    private fun toCopyMode() {
        MpvSupport.markZeroCopyFailed(ctx)
        Log.w(TAG, "No-copy picture failed on this box: copy mode from now on")
        // Only this running instance switches hwdec to copy mode here.
        MPVLib.setPropertyString("hwdec", "mediacodec-copy")
    }

    // ---- libmpv's property and event callbacks, handed to the main thread ----

    override fun eventProperty(property: String) {
        // Captions are reapplied before listeners hear of the new tracks, so live sid is already
        // correct when they read tracks().
        if (property == "track-list") main.post {
            if (alive && !stopped) { applyCaptionTrack(); listener.onTracksChanged() }
        }
    }

    /**
     * The value is captured when mpv sends it; alive is checked again once the task runs on the
     * main thread.
     */
    override fun eventProperty(property: String, value: Boolean) {
        main.post {
            if (!alive) return@post
            when (property) {
                "pause" -> {
                    // onPaused fires only on a real change, but updatePlaying() runs every time.
                    if (paused != value) {
                        paused = value
                        listener.onPaused(value)
                    }
                    updatePlaying()
                }
                "paused-for-cache" -> {
                    // Cache pauses after the first frame count as buffering.
                    if (!stopped && firstFrame) { setBuffering(value); updatePlaying() }
                }
                "eof-reached" -> {
                    // The eof latch means onEnded fires once, until a seek or a new load clears
                    // it.
                    if (value && !stopped && started && !eof) {
                        eof = true
                        updatePlaying()
                        listener.onEnded()
                    }
                }
                "idle-active" -> {
                    // A start mpv dropped leaves it idle: report a failure
                    // with the relay's last HTTP status.
                    if (value && !stopped && started && flagProperty("idle-active") == true) {
                        // The posted value may be stale, so the condition above rereads
                        // idle-active; clearing started stops a second idle report from failing
                        // again.
                        started = false
                        loading = false
                        setBuffering(false)
                        updatePlaying()
                        listener.onFailed(proxy.lastHttpStatus)
                    }
                }
            }
        }
    }

    /**
     * Only flag properties and track-list are observed, so other value types are ignored.
     */
    override fun eventProperty(property: String, value: Double) {}
    override fun eventProperty(property: String, value: Long) {}
    override fun eventProperty(property: String, value: String) {}

    override fun event(eventId: Int) {
        main.post {
            if (!alive) return@post
            when (eventId) {
                MPVLib.mpvEventId.MPV_EVENT_START_FILE -> {
                    // A START_FILE outside a load is not counted, so end and idle handling stay
                    // disarmed.
                    if (!stopped && loading) started = true
                }

                MPVLib.mpvEventId.MPV_EVENT_FILE_LOADED -> {
                    if (!stopped) {
                        // The list is taken and cleared before sub-add, so a repeated FILE_LOADED
                        // does not add the subtitles twice.
                        val subs = pendingSubs
                        pendingSubs = emptyList()
                        for (s in subs) {
                            val sub = proxy.register(s.url) ?: continue
                            // Title fallback: the label, then the language, then "Subtitles".
                            val title = s.label.ifBlank { s.lang.ifBlank { "Subtitles" } }
                            MPVLib.command(arrayOf("sub-add", sub, "auto", title, s.lang))
                        }
                        listener.onTracksChanged()
                    }
                }

                MPVLib.mpvEventId.MPV_EVENT_VIDEO_RECONFIG -> {
                    if (!stopped) {
                        // The display size after aspect correction is reported, and only when both
                        // sides are known.
                        val w = intProperty("video-params/dw") ?: 0
                        val h = intProperty("video-params/dh") ?: 0
                        if (w > 0 && h > 0) listener.onVideoSize(w, h)
                    }
                }

                MPVLib.mpvEventId.MPV_EVENT_PLAYBACK_RESTART -> {
                    if (!stopped) {
                        // A restart ends both the initial load and any seek buffering.
                        loading = false
                        setBuffering(false)
                        if (!firstFrame) {
                            firstFrame = true
                            // Live: the picture is up, so raise the pause-wait
                            // set at load time from 1 s back to 2 s.
                            if (live) {
                                // file-local-options limits the change to the current file, so the
                                // next load starts again from the global 2 s.
                                MPVLib.setPropertyString("file-local-options/cache-pause-wait", "2")
                            }
                            listener.onFirstFrame()
                            // Any earlier stats task is dropped so only one chain runs.
                            main.removeCallbacks(statsLog)
                            main.postDelayed(statsLog, STATS_FIRST_MS)
                        }
                        updatePlaying()
                    }
                }

                MPVLib.mpvEventId.MPV_EVENT_SEEK -> {
                    if (!stopped) {
                        eof = false
                        if (firstFrame) {
                            // Seeks before the first frame are already covered by load's buffering
                            // report.
                            setBuffering(true)
                            updatePlaying()
                        }
                    }
                }
            }
        }
    }

    /**
     * Listeners hear only real changes.
     */
    private fun setBuffering(value: Boolean) {
        if (buffering == value) return
        buffering = value
        listener.onBuffering(value)
    }

    private fun updatePlaying() {
        // Example: first frame up, not paused, not ended, but paused-for-cache set makes buffering
        // true, so playing is false.
        val value = !stopped && firstFrame && !paused && !buffering && !eof
        if (value == playing) return
        playing = value
        listener.onPlaying(value)
    }

    /**
     * Order matters: stop, detach the surface, remove observers, clear alive, then destroy, so no
     * callback or native call reaches a destroyed mpv.
     */
    override fun release() {
        if (!alive) return
        main.removeCallbacks(statsLog)
        stop()
        textureView?.surfaceTextureListener = null
        detachSurface()
        // Unregister the observers before mpv is destroyed.
        runCatching { MPVLib.removeObserver(this) }
        runCatching { MPVLib.removeLogObserver(zeroCopyWatch) }
        // From here, posted callbacks and property readers return early.
        alive = false
        runCatching { MPVLib.destroy() }.onFailure {
            Log.w(TAG, "mpv destroy failed: ${it.javaClass.simpleName}")
        }
        // Clearing running lets start() create a new instance.
        running = false
        proxy.stop()
        textureView?.let { tv -> (tv.parent as? ViewGroup)?.removeView(tv) }
        textureView = null
    }

    companion object {
        private const val TAG = "TronixMpv"
        private const val STATS_TAG = "Tronix-MPV"
        private const val STATS_FIRST_MS = 10_000L
        private const val STATS_EVERY_MS = 10_000L
        /**
         * Seek distance above which seekTo uses keyframe seeking.
         */
        private const val KEYFRAME_SEEK_MS = 30_000L
        private const val FORMAT_NONE = 0
        private const val FORMAT_FLAG = 3
        /**
         * Tried in order by subtitleFont(); the second value is the family name handed to mpv.
         */
        private val SUBTITLE_FONTS = listOf(
            "/system/fonts/Roboto-Regular.ttf" to "Roboto",
            "/system/fonts/DroidSans.ttf" to "Droid Sans",
            "/system/fonts/NotoSans-Regular.ttf" to "Noto Sans",
        )

        // Only one mpv instance may run at a time.
        @Volatile
        private var running = false

        fun start(
            ctx: Context,
            listener: PlayerEngine.Listener,
            meter: AtomicLong,
            start: VodStartReport,
            lowRam: Boolean,
            zeroCopy: Boolean,
        ): MpvEngine {
            // A second start before release() throws.
            if (running) throw IllegalStateException("mpv is already running")
            val appCtx = ctx.applicationContext
            val proxy = StreamProxy(meter, start)
            // The relay must have a local port before mpv exists; otherwise nothing is created.
            if (!proxy.start()) throw IllegalStateException("no local port for the relay")
            // beginInit and endInit bracket creation, and the finally block runs even when
            // creation fails.
            MpvSupport.beginInit(appCtx)
            var created = false
            try {
                MPVLib.create(appCtx)
                created = true
                // running is set right after create, so a failure later in this block still clears
                // it in the catch.
                running = true
                val engine = MpvEngine(appCtx, listener, proxy, lowRam, zeroCopy)
                // Options go in between create and init, as applyOptions() needs.
                engine.applyOptions()
                MPVLib.init()
                // alive is set only after init; before that, every engine method returns early.
                engine.alive = true
                MPVLib.addObserver(engine)
                engine.observe()
                // The log watcher is only installed when zero-copy decoding was asked for.
                if (zeroCopy) MPVLib.addLogObserver(engine.zeroCopyWatch)
                return engine
            } catch (t: Throwable) {
                // mpv is destroyed only if create succeeded; the proxy is always stopped and the
                // error is rethrown.
                if (created) {
                    runCatching { MPVLib.destroy() }
                    running = false
                }
                proxy.stop()
                throw t
            } finally {
                MpvSupport.endInit(appCtx)
            }
        }
    }
}
