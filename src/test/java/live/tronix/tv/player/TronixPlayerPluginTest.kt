/*
 * Drives TronixPlayerPlugin through TestApp calls and through direct PlayerListener and
 * WatchdogRunnable calls. A local HttpServer answers byte ranges for a WAV film and for HLS
 * playlists of ADTS segments, and redirects /go. The plugin instance is taken by reflection from
 * BridgeActivity's private plugins map, so tests can read a slot's state. heard pumps until a
 * matching event arrives. Each test starts playback, waits for state events, then checks stats,
 * tracks, video sizing, engine fallback, reconnect budgets or the watchdog's reasons. down stops
 * playback before the server.
 */
package live.tronix.tv.player

import android.graphics.SurfaceTexture
import android.view.TextureView
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlaybackException
import com.getcapacitor.BridgeActivity
import com.getcapacitor.JSObject
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import live.tronix.tv.TestApp
import live.tronix.tv.player.mpv.MpvEngine
import live.tronix.tv.player.mpv.MpvSupport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player plugin as the bridge hands it calls, against media served here: a WAV film and HLS of ADTS audio. */
@RunWith(RobolectricTestRunner::class)
class TronixPlayerPluginTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val p = ex.requestURI.path
            // /hls gets an ended playlist and /tv.m3u8 a live one; every .aac path gets the same
            // ADTS bytes, and any other path gets an empty body.
            val all = when {
                p == "/film.wav" -> wav()
                p == "/hls" || p == "/tv.m3u8" -> playlist(p == "/hls")
                p.endsWith(".aac") -> adts()
                else -> ByteArray(0)
            }
            // Only the start of a Range header is read, so bytes=100- and bytes=100-199 both serve
            // from byte 100 to the end.
            val from = ex.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull() ?: 0
            // coerceAtMost keeps a start past the end from throwing; such a start yields an empty
            // body.
            val body = all.copyOfRange(from.coerceAtMost(all.size), all.size)
            if (from > 0) ex.responseHeaders.add("Content-Range", "bytes $from-${all.size - 1}/${all.size}")
            if (p == "/go") ex.responseHeaders.add("Location", "/film.wav")
            // /go always redirects. An empty body, including one from an out-of-range start, is
            // 404, and a ranged request is 206.
            val code = if (p == "/go") 302 else if (body.isEmpty()) 404 else if (from > 0) 206 else 200
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val app = TestApp()
    /**
     * plugins is private to BridgeActivity, so it is read by reflection to reach the live plugin
     * instance.
     */
    private val plugin = BridgeActivity::class.java.getDeclaredField("plugins").let {
        it.isAccessible = true
        (it.get(app.activity) as Map<*, *>)["TronixPlayer"] as TronixPlayerPlugin
    }
    /**
     * The main screen's slot; this throws if nothing has played there yet.
     */
    private val slot get() = plugin.slots["main"]!!

    @After fun down() {
        app.call("TronixPlayer", "stop")
        server.stop(0)
    }

    /** 5 s of 8 kHz mono 16-bit silence. */
    private fun wav(): ByteArray {
        // 80000 bytes is 40000 16-bit samples, which is 5 s at 8000 Hz.
        val n = 80000
        val o = ByteArrayOutputStream()
        fun le(v: Int, bytes: Int) = repeat(bytes) { o.write(v shr (8 * it)) }
        // A 44-byte header: the RIFF size is 36 plus the data, then a 16-byte fmt chunk with PCM
        // format 1, one channel, 8000 Hz, a byte rate of 16000, a block align of 2 and 16 bits.
        o.write("RIFF".toByteArray()); le(36 + n, 4); o.write("WAVEfmt ".toByteArray()); le(16, 4); le(1, 2); le(1, 2)
        le(8000, 4); le(16000, 4); le(2, 2); le(16, 2); o.write("data".toByteArray()); le(n, 4); o.write(ByteArray(n))
        return o.toByteArray()
    }

    /** Three 1 s segments; live slides on each second. */
    private fun playlist(end: Boolean): ByteArray {
        // A live list takes the current second as its media sequence, so every second one segment
        // drops off and one is added; the ended list starts at 0.
        val seq = if (end) 0 else System.currentTimeMillis() / 1000
        return ("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:$seq\n" +
            (seq..seq + 2).joinToString("") { "#EXTINF:1.0,\ns$it.aac\n" } + (if (end) "#EXT-X-ENDLIST\n" else "")).toByteArray()
    }

    /** AAC-LC ADTS frames (16 kHz mono) with empty payloads: parsed, but no decoder here plays them. */
    private fun adts(): ByteArray {
        val f = intArrayOf(0xFF, 0xF1, 0x60, 0x40, 0x01, 0x3F, 0xFC, 0, 0)
        // The 9-byte frame is repeated 16 times.
        return ByteArray(9 * 16) { f[it % 9].toByte() }
    }

    private fun call(method: String, options: String = "{}") = app.call("TronixPlayer", method, options)!!

    /** Waits for an event whose [key] holds [value]. */
    private fun heard(event: String, key: String, value: Any): JSObject {
        var found: JSObject? = null
        app.pump(10_000) {
            // opt is compared with ==, so the value's type must match what the event holds; Int 1
            // does not equal Long 1.
            found = app.events.firstOrNull { it.first == event && it.second.opt(key) == value }?.second
            found != null
        }
        return found ?: throw AssertionError("no $event with $key=$value in ${app.events}")
    }

    @Test fun filmPlaysFromPositionThroughRedirectAndIsControlled() {
        // /go redirects to /film.wav and playback starts 2000 ms in.
        assertEquals("exo", call("play", """{"url":"$base/go","positionMs":2000}""").resolved!!.getString("engine"))
        heard("playerState", "playing", true)
        heard("tracksChanged", "screenId", "main")
        // The slot's memo maps the redirecting URL to the direct one.
        assertEquals("$base/film.wav", slot.memo.directFor("$base/go"))
        // vodStart opened at least once and is no longer active once playback runs.
        assertTrue(slot.vodStart.opens.get() >= 1 && !slot.vodStart.active)
        var stats = call("getStats").resolved!!
        // Started at 2000 ms, the position must be at least 1900, which leaves 100 ms of slack.
        assertTrue(stats.getLong("position") >= 1900)
        // 5000 ms matches the 5 s WAV.
        assertEquals(5000, stats.getLong("duration"))
        assertTrue(stats.getLong("bytes") > 0)
        assertEquals("audio/raw 1ch", stats.getString("audioFormat"))
        call("pause")
        heard("playerState", "paused", true)
        // A paused film leaves tsBuffer off; the live test below shows when it turns on.
        assertFalse(plugin.tsBuffer)
        call("seek", """{"positionMs":4000}""")
        call("resume")
        heard("playerState", "paused", false)
        stats = call("getStats").resolved!!
        // After a seek to 4000 and a resume, the position lies between 4000 and the 5000 end.
        assertTrue(stats.getLong("position") in 4000..5000)
        assertNotNull(call("setVolume", """{"volume":0.5}""").resolved)
        assertNotNull(call("setAudio", """{"enabled":false}""").resolved)
        // After the volume and audio changes, the last second still plays to ended.
        heard("playerState", "state", "ended")
        call("stop")
        assertEquals("NOT_PLAYING", call("getStats").rejected!!.getString("code"))
        assertEquals("BAD_REQUEST", call("play", """{"url":"ftp://x/y"}""").rejected!!.getString("code"))
    }

    @Test fun hlsWithoutMimeIsRetriedRememberedAndItsTracksChosen() {
        // /hls has no extension, so the first attempt does not know the stream is HLS.
        call("play", """{"url":"$base/hls"}""")
        heard("playerState", "state", "ready")
        // playedAsHls now remembers this URL as HLS.
        assertTrue(StreamMime.playedAsHls("$base/hls"))
        // No AAC decoder on this box: said up front, not a crash.
        assertEquals("audio/mp4a-latm", heard("audioUnsupported", "screenId", "main").getString("codecs"))
        val audio = call("getTracks").resolved!!.getJSONArray("audio").getJSONObject(0)
        // Track ids take the form group:track.
        assertEquals("0:0", audio.getString("id"))
        assertFalse(audio.getBoolean("supported"))
        // Chosen anyway, it fails to decode: reported, not reconnected.
        assertNotNull(call("selectTrack", """{"kind":"audio","id":"0:0"}""").resolved)
        heard("playerError", "code", "AUDIO_DECODE")
        // There is no subtitle group 0, so 0:0 is refused, while -1 turns subtitles off.
        assertEquals("BAD_REQUEST", call("selectTrack", """{"kind":"subtitle","id":"0:0"}""").rejected!!.getString("code"))
        assertNotNull(call("selectTrack", """{"kind":"subtitle","id":"-1"}""").resolved)
        assertNotNull(call("setCaptions", """{"show":true}""").resolved)
        assertTrue(slot.ccShow)
        app.events.clear()
        call("play", """{"url":"$base/hls"}""")
        // Playing the same URL again goes straight out with the HLS mime, and hlsByRetry stays
        // false because no retry was needed.
        assertEquals("application/x-mpegURL", slot.currentMime)
        // Subtitles turned off belong to the last stream too.
        assertFalse(C.TRACK_TYPE_TEXT in slot.player!!.trackSelectionParameters.disabledTrackTypes)
        heard("playerState", "state", "ready")
        assertFalse(slot.hlsByRetry)
    }

    @Test fun pausedLiveMainPlaysOnFromItsBufferThenGoesLive() {
        // A live stream in the main slot.
        call("play", """{"url":"$base/tv.m3u8","live":true}""")
        heard("playerState", "state", "ready")
        call("pause")
        // Pausing live main turns tsBuffer on, and resuming keeps it on.
        assertTrue(plugin.tsBuffer)
        call("resume")
        assertTrue(plugin.tsBuffer)
        val listener = PlayerListener(slot, plugin, "main")
        app.events.clear()
        // An ended state while buffering drops tsBuffer and reports buffering as playback goes
        // live again.
        listener.onPlaybackStateChanged(Player.STATE_ENDED)
        assertFalse(plugin.tsBuffer)
        heard("playerState", "state", "buffering")
        call("pause")
        assertTrue(plugin.tsBuffer)
        app.events.clear()
        // Falling behind the live window while buffering also drops tsBuffer, and emits neither an
        // error nor a reconnecting state.
        listener.onPlayerError(PlaybackException("behind", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW))
        assertFalse(plugin.tsBuffer)
        assertTrue(app.events.none { it.first == "playerError" || it.second.opt("state") == "reconnecting" })
    }

    @Test fun mpvPlaysThroughTheRelayAndFallsBackToExoPlayer() {
        // No picture surface: the watchdog falls back at once.
        assertEquals("mpv", call("play", """{"url":"$base/film.wav","engine":"mpv"}""").resolved!!.getString("engine"))
        // Running the watchdog directly stands in for its delay; with no surface it falls back to
        // ExoPlayer, and the fallback reason mentions the surface.
        slot.watchdogRunnable!!.run()
        assertTrue(heard("playerState", "engine", "exo").getString("fallback").contains("surface"))
        assertFalse(slot.mpvOn)
        app.events.clear()
        call("play", """{"url":"$base/film.wav","engine":"mpv"}""")
        (plugin.mpv!!.view as TextureView).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 640, 360)
        heard("playerState", "playing", true)
        assertEquals("mpv", call("getStats").resolved!!.getString("engine"))
        call("stop")
        // Another mpv is running: the start fails, is marked, and ExoPlayer plays.
        val other = MpvEngine.start(app.activity, java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(PlayerEngine.Listener::class.java)) { _, _, _ -> null } as PlayerEngine.Listener, AtomicLong(), VodStartReport(), false, false)
        // The failed start still answers exo instead of rejecting the call.
        assertEquals("exo", call("play", """{"url":"$base/film.wav","engine":"mpv"}""").resolved!!.getString("engine"))
        other.release()
        // The failure is recorded, with the exception's class name in the blocked reason.
        assertTrue(MpvSupport.blockedReason(app.activity)!!.contains("IllegalStateException"))
        // Blocked from now on, without trying.
        assertEquals("exo", call("play", """{"url":"$base/film.wav","engine":"mpv"}""").resolved!!.getString("engine"))
    }

    @Test fun formatSizesTheVideoViewInItsBox() {
        call("play", """{"url":"$base/film.wav","width":400,"height":300}""")
        // A 1600x900 video in a 400x300 box fits to 400x225, zoom covers the box at 533x300 (300 *
        // 1600 / 900 rounded down), and fill stretches it to 400x300.
        PlayerListener(slot, plugin, "main").onVideoSizeChanged(VideoSize(1600, 900))
        fun size() = slot.video.layoutParams.let { listOf(it.width, it.height) }
        assertEquals(listOf(400, 225), size())
        call("setFormat", """{"format":"zoom"}""")
        assertEquals(listOf(533, 300), size())
        call("setFormat", """{"format":"fill"}""")
        assertEquals(listOf(400, 300), size())
    }

    @Test fun errorsReconnectWithinTheirBudgetAndTheWatchdogReconnectsStalls() {
        // /missing gets a 404, so the first reconnect attempt names IO_BAD_HTTP_STATUS.
        call("play", """{"url":"$base/missing"}""")
        assertEquals("stream error IO_BAD_HTTP_STATUS", heard("playerState", "attempt", 1).getString("reason"))
        val listener = PlayerListener(slot, plugin, "main")
        val io = PlaybackException("404", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
        fun last() = app.events.last().second
        // With three attempts used, a film gives up with RECONNECT_EXHAUSTED.
        slot.reconnectAttempts = 3
        listener.onPlayerError(io)
        assertEquals("RECONNECT_EXHAUSTED", last().getString("code"))
        // A live stream gets more attempts, so the same error brings attempt 4.
        slot.isLive = true
        listener.onPlayerError(io)
        assertEquals(4, last().getInt("attempt"))
        // At 20 attempts even live stops and reports the error code name.
        slot.reconnectAttempts = 20
        listener.onPlayerError(io)
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", last().getString("code"))
        val audio = ExoPlaybackException.createForRenderer(Exception(), "audio", 1,
            Format.Builder().setSampleMimeType("audio/ac3").build(), C.FORMAT_HANDLED, null, false,
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED)
        // An audio decoder failure reports AUDIO_DECODE and spends no attempt, so the count stays
        // at 20.
        listener.onPlayerError(audio)
        assertEquals("AUDIO_DECODE", last().getString("code"))
        assertEquals(20, slot.reconnectAttempts)
        // The watchdog: live at once; a film after 60 s without a frame, or 30 s without data.
        fun watch(seen: Long, dataAgo: Long, armedAgo: Long): String? {
            val now = android.os.SystemClock.elapsedRealtime()
            val before = app.events.size
            WatchdogRunnable(slot, plugin, Ref.LongRef().apply { element = seen },
                Ref.LongRef().apply { element = now - dataAgo }, now - armedAgo, "main").run()
            return if (app.events.size > before) last().getString("reason") else null
        }
        // Live reconnects at once: armed just now with nothing seen, the reason is no picture in 8
        // s.
        assertEquals("no picture in 8 s", watch(0, 0, 0))
        slot.isLive = false
        val bytes = slot.netBytes.get()
        // A film with data still flowing but no frame for 60 s reconnects.
        assertEquals("no picture in 60 s", watch(bytes - 1, 0, 60_000))
        // A film whose byte count has not moved for 30 s reconnects for lack of data.
        assertEquals("film sent nothing for 30 s", watch(bytes, 30_000, 40_000))
        // With data moving and only 40 s since arming, neither limit is reached and no event is
        // sent.
        assertEquals(null, watch(bytes - 1, 30_000, 40_000))
    }
}
