/*
 * Plays media from mediaServer through MpvEngine under Robolectric, where MPVLib from stubs reads
 * the URL over HTTP instead of decoding it. heard keeps the listener's failure, first-frame and
 * end events in order. pumpUntil runs queued main-looper work until the newest entry is the
 * awaited one. The same engine then loads a 404, which also covers reusing an engine after a load
 * has ended.
 */
package live.tronix.tv.player.mpv

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.widget.FrameLayout
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import live.tronix.tv.player.PlayerEngine
import live.tronix.tv.player.VodStartReport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MpvEngineTest {
    /**
     * Compared whole by the assertions, so any extra event breaks the test.
     */
    private val heard = CopyOnWriteArrayList<String>()
    private val listener = object : PlayerEngine.Listener {
        override fun onFailed(status: Int) { heard += "failed $status" }
        override fun onFirstFrame() { heard += "first frame" }
        override fun onEnded() { heard += "ended" }
        override fun onTracksChanged() {}
        override fun onPaused(paused: Boolean) {}
        override fun onVideoSize(width: Int, height: Int) {}
        override fun onBuffering(buffering: Boolean) {}
        override fun onPlaying(playing: Boolean) {}
    }

    private fun pumpUntil(last: String) {
        val end = System.currentTimeMillis() + 10_000
        // Checks only the newest entry and gives up after ten seconds, leaving the assertions to
        // show what did arrive.
        while (heard.lastOrNull() != last && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            // Runs whatever was posted to the main looper, which Robolectric otherwise holds back.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test fun playsThroughRelayToEndThenFailsWithItsStatus() {
        val server = mediaServer()
        val base = "http://127.0.0.1:${server.address.port}"
        val ctx = RuntimeEnvironment.getApplication()
        val meter = AtomicLong()
        val engine = MpvEngine.start(ctx, listener, meter, VodStartReport(), lowRam = false, zeroCopy = false)
        try {
            engine.attach(FrameLayout(ctx), 0)
            engine.load("$base/go", live = false, startMs = 0, subtitles = emptyList(), play = true)
            // The start waits for the surface.
            (engine.view as TextureView).surfaceTextureListener!!
                .onSurfaceTextureAvailable(SurfaceTexture(0), 1920, 1080)
            pumpUntil("ended")
            assertEquals(listOf("first frame", "ended"), heard)
            // The 1000 bytes of /f.mp4, reached through the 302 from /go.
            assertEquals(1000L, meter.get())

            engine.load("$base/gone", live = false, startMs = 0, subtitles = emptyList(), play = true)
            // The second load reuses the engine, and /gone's 404 reaches the listener as its
            // status.
            pumpUntil("failed 404")
            assertEquals("failed 404", heard.last())
        } finally {
            engine.release()
            server.stop(0)
        }
    }
}
