package live.tronix.tv.player

import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.DefaultAllocator

/**
 * A [DefaultLoadControl] that keeps loading until at least [floorMs] is
 * buffered, and treats a UHD film apart: its byte target is at least
 * [uhdBudgetBytes], and playback waits for a longer buffer unless loading
 * has stopped.
 */
internal class SteadyLoadControl(
    minBufferMs: Int,
    maxBufferMs: Int,
    bufferForPlaybackMs: Int,
    bufferForPlaybackAfterRebufferMs: Int,
    targetBufferBytes: Int,
    floorMs: Int,
    val uhdBudgetBytes: Int,
) : DefaultLoadControl(
    DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE),
    minBufferMs,
    maxBufferMs,
    bufferForPlaybackMs,
    bufferForPlaybackAfterRebufferMs,
    targetBufferBytes,
    false,
    0,
    false,
) {
    /**
     * Held in Long as microseconds, e.g. 30 000 ms gives 30 000 000 µs.
     */
    private val floorUs = floorMs * 1_000L

    // Buffer a UHD film needs before it starts, and before it resumes after
    // a rebuffer.
    private val uhdStartUs = 6_000_000L
    private val uhdRebufferUs = 10_000_000L

    // Whether the next stream is a film, and the last answer of
    // shouldContinueLoading.
    @Volatile private var timed = false
    /**
     * Starts true so the UHD gate never releases playback before the first loading answer.
     */
    @Volatile private var loadingNow = true

    /**
     * Sets whether the next stream is a film; the UHD decision is cleared
     * until its tracks are selected.
     */
    fun beginStream(film: Boolean) {
        timed = film
        // Keeps the last stream's UHD result from raising the next stream's byte target or start
        // buffer.
        uhd = false
    }

    @Volatile
    var uhd = false
        private set

    override fun onTracksSelected(
        parameters: LoadControl.Parameters,
        trackGroups: TrackGroupArray,
        trackSelections: Array<out ExoTrackSelection?>,
    ) {
        // Only a film counts as UHD, once any selected format is UHD.
        uhd = timed && trackSelections.any {
            // An empty slot counts as not UHD.
            it?.selectedFormat?.let { f -> UhdBuffer.isUhd(f.width, f.height) } == true
        }
        // A new selection loads again, so the stopped-loading release does not apply until
        // shouldContinueLoading says otherwise.
        loadingNow = true
        // uhd is set before super runs, since the byte target computed from the selection reads
        // it.
        super.onTracksSelected(parameters, trackGroups, trackSelections)
    }

    override fun calculateTargetBufferBytes(trackSelectionArray: Array<out ExoTrackSelection?>): Int {
        val target = super.calculateTargetBufferBytes(trackSelectionArray)
        // The budget only raises the target, e.g. 50 MB with a 200 MB budget gives 200 MB; a
        // larger library target stands.
        val budget = if (uhd && uhdBudgetBytes > target) uhdBudgetBytes else target
        budgetBytes = budget
        return budget
    }

    // The byte target last computed for the selected tracks.
    @Volatile
    var budgetBytes = 0
        private set

    override fun shouldContinueLoading(parameters: LoadControl.Parameters): Boolean {
        // Keep loading below the floor even when the library would stop.
        val libraryWants = super.shouldContinueLoading(parameters)
        val floored = parameters.bufferedDurationUs >= floorUs
        // Below the floor loading always continues; at or above it the library decides.
        val keep = libraryWants || !floored
        loadingNow = keep
        return keep
    }

    override fun shouldStartPlayback(parameters: LoadControl.Parameters): Boolean {
        if (!super.shouldStartPlayback(parameters)) return false
        if (!uhd) return true
        // A load that has stopped releases the stream at whatever it has.
        val need = if (parameters.rebuffering) uhdRebufferUs else uhdStartUs
        // UHD waits for 6 s at start or 10 s after a rebuffer, but once loading has stopped
        // waiting would never end, so it starts.
        return parameters.bufferedDurationUs >= need || !loadingNow
    }
}
