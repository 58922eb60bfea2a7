package live.tronix.tv.player

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * VOD start diagnostics: where the time between load and first frame is spent.
 * Armed per playback with [begin], disarmed by [finish] or [end].
 *
 *   - [redirected]: opens that were redirected.
 *   - [direct]: opens that went direct; [directRefused] when one was refused.
 *   - [firstByteAt], [tracksAt], [firstFrameAt]: phase stamps, reported
 *     relative to [loadAt].
 *   - [vdecInitMs]: init time of the first video decoder.
 */
class VodStartReport {
    @Volatile var active = false
        private set

    @Volatile var loadAt = 0L
        private set

    @Volatile var sinceTapMs = -1L
        private set

    @Volatile var tracksAt = 0L     // first tracks event
    @Volatile var firstFrameAt = 0L // first rendered frame

    // Init time of the first video decoder while armed; -1 = none (audio-only).
    @Volatile var vdecInitMs = -1L

    val opens = AtomicInteger(0)
    val redirected = AtomicInteger(0)
    val direct = AtomicInteger(0)
    @Volatile var directRefused = false
    val firstByteAt = AtomicLong(0L)
    val loadErrors = AtomicInteger(0)
    @Volatile var lastHttp = 0

    fun begin(now: Long, sinceTapMs: Long) {
        opens.set(0); redirected.set(0); direct.set(0); directRefused = false
        firstByteAt.set(0L); loadErrors.set(0); lastHttp = 0
        tracksAt = 0L; firstFrameAt = 0L; vdecInitMs = -1L
        // Arming comes last, so notes are accepted only after every field is reset.
        loadAt = now; this.sinceTapMs = sinceTapMs; active = true
    }

    fun end() { active = false }

    // Every note* re-checks `active` so a late callback can't pollute the next
    // start's report.
    fun noteOpen(wasRedirected: Boolean) {
        // Every open is counted; redirected opens are counted again in their own subset.
        if (!active) return; opens.incrementAndGet(); if (wasRedirected) redirected.incrementAndGet()
    }

    fun noteDirect(ok: Boolean) {
        if (!active) return; if (ok) direct.incrementAndGet() else directRefused = true
    }

    /**
     * compareAndSet keeps the earliest stamp even when several threads report bytes.
     */
    fun noteBytes(now: Long) { if (active) firstByteAt.compareAndSet(0L, now) }

    fun noteLoadError(httpStatus: Int?) {
        // Keeps the latest positive status; a null or 0 status leaves the earlier one.
        if (!active) return; loadErrors.incrementAndGet(); if (httpStatus != null && httpStatus > 0) lastHttp = httpStatus
    }

    fun noteTracks(now: Long) { if (active && tracksAt == 0L) tracksAt = now }

    fun noteFirstFrame(now: Long) { if (active && firstFrameAt == 0L) firstFrameAt = now }

    // Only the first video decoder init is kept.
    fun noteVideoDecoder(initMs: Long) { if (active && vdecInitMs < 0) vdecInitMs = initMs }

    /**
     * Returns the report line once for this start, then disarms; null when not
     * armed.
     */
    fun finish(now: Long, engine: String, fromSec: Long, atSec: Long?,
               setup: String, restarts: Int): String? {
        if (!active) return null
        // Disarming before the line is built means a second finish returns null.
        active = false
        return line(now, engine, fromSec, atSec, setup, restarts)
    }

    /**
     * Example: loadAt 1000 and a stamp of 1350 give "350". A stamp of 0 means the phase never
     * happened, and an earlier stamp belongs to another start; both print "-".
     */
    private fun lineSince(from: Long): String =
        if (from <= 0L || from < loadAt) "-" else (from - loadAt).toString()

    /**
     * Unlike finish, this does not disarm, so it can be called repeatedly.
     */
    fun line(now: Long, engine: String, fromSec: Long, atSec: Long?,
             setup: String, restarts: Int): String {
        // A negative sinceTapMs leaves the tap segment out.
        val tap = if (sinceTapMs >= 0) "OK→load $sinceTapMs ms · " else ""
        val http = if (lastHttp > 0) " (HTTP $lastHttp)" else ""
        // "-" when no video decoder was initialised (audio-only).
        val vdec = if (vdecInitMs >= 0) "$vdecInitMs ms" else "-"
        val resume = if (atSec != null && atSec != fromSec) " (at $atSec s)" else ""
        return "first frame in ${lineSince(firstFrameAt)} ms · playing in ${lineSince(now)} ms" +
            " · $tap" +
            "first byte ${lineSince(firstByteAt.get())} · tracks ${lineSince(tracksAt)}" +
            " · opens ${opens.get()} (redirected ${redirected.get()}, direct ${direct.get()}" +
            (if (directRefused) ", direct refused" else "") +
            ") · load errors ${loadErrors.get()}$http · vdec $vdec · from $fromSec s$resume · " +
            "$engine · $setup · restarts $restarts"
    }
}
