/*
 * Checks that KeyframeStartPeriod wraps a MediaPeriod so that only the first track selection
 * starts at the position the inner period reports, while later selections pass the requested
 * position through. The inner period is a dynamic Proxy that always adjusts seeks to 18 s. It
 * records the start position of every selectTracks call and reports itself prepared at once.
 */
package live.tronix.tv.player

import androidx.media3.exoplayer.source.MediaPeriod
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class KeyframeStartPeriodTest {
    @Test fun firstSelectionStartsAtKeyframeBeneath() {
        val starts = mutableListOf<Long>()
        var prepared: MediaPeriod? = null
        val inner = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MediaPeriod::class.java)) { p, m, a ->
            when (m.name) {
                "getAdjustedSeekPositionUs" -> 18_000_000L
                "selectTracks" -> (a[4] as Long).also { starts += it }
                "prepare" -> (a[0] as MediaPeriod.Callback).onPrepared(p as MediaPeriod)
                else -> null
            }
        } as MediaPeriod
        val period = KeyframeStartPeriod(inner)
        period.prepare(object : MediaPeriod.Callback {
            override fun onPrepared(mediaPeriod: MediaPeriod) { prepared = mediaPeriod }
            override fun onContinueLoadingRequested(source: MediaPeriod) {}
        }, 25_000_000L)
        // The outer callback must receive the wrapper, not the inner period.
        assertSame(period, prepared)
        // The first selection asked for 25 s starts at 18 s, and the second goes through at 25 s,
        // as the recorded starts show.
        assertEquals(18_000_000L, period.selectTracks(arrayOf(), booleanArrayOf(), arrayOf(), booleanArrayOf(), 25_000_000L))
        period.selectTracks(arrayOf(), booleanArrayOf(), arrayOf(), booleanArrayOf(), 25_000_000L)
        assertEquals(listOf(18_000_000L, 25_000_000L), starts)
    }
}
