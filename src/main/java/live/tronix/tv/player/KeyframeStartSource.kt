package live.tronix.tv.player

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.WrappingMediaSource
import androidx.media3.exoplayer.upstream.Allocator

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Starts the first period of a stream at the keyframe directly beneath its requested position
 * (see [KeyframeStart]).
 *
 * Only the first period created is wrapped; later periods are passed through unchanged.
 */
@UnstableApi
class KeyframeStartSource(inner: MediaSource) : WrappingMediaSource(inner) {

    /**
     * getAndSet lets exactly one createPeriod call see true, even when calls race.
     */
    private val firstStart = AtomicBoolean(true)

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod {
        val period = super.createPeriod(id, allocator, startPositionUs)
        return if (firstStart.getAndSet(false)) KeyframeStartPeriod(period) else period
    }

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        // The wrapper is removed first, so the wrapped source releases the period it created
        // itself.
        super.releasePeriod(if (mediaPeriod is KeyframeStartPeriod) mediaPeriod.inner else mediaPeriod)
    }
}
