package live.tronix.tv.player

import android.os.SystemClock

import androidx.media3.common.C

import kotlin.jvm.internal.Ref

class WatchdogRunnable(
  private val slot: TronixPlayerPlugin.PlayerSlot,
  private val plugin: TronixPlayerPlugin,
  private val bytesSeen: Ref.LongRef,
  private val dataAt: Ref.LongRef,
  private val armedAt: Long,
  private val screenId: String
) : Runnable {

  override fun run() {
    val p = slot.player
    // MPV without a picture surface will never show a frame: fall back to
    // ExoPlayer at once.
    if (slot.mpvOn && slot.currentUrl != null && !slot.firstFrameSeen &&
      plugin.mpv?.surfaceReady == false
    ) {
      plugin.mpvFallBack(slot, "MPV got no picture surface on this box.")
      return
    }
    // Audio-only playback never renders a frame; it is not a stall.
    val audioOnly = if (slot.mpvOn) {
      plugin.mpv?.audioOnly() == true
    } else {
      // With ExoPlayer, audio-only means playing with no video track. A null player counts as not
      // audio-only.
      p?.let { it.isPlaying && !it.currentTracks.containsType(C.TRACK_TYPE_VIDEO) } == true
    }
    // Once a frame is seen, or playback is audio-only, the check stops without rescheduling.
    if (slot.currentUrl != null && !slot.firstFrameSeen && !audioOnly) {
      // Live reconnects at once. A non-live stream is reconnected when it
      // sends nothing for 30 s or shows no frame in 60 s; otherwise the
      // check runs again in 8 s.
      if (slot.isLive) {
        plugin.reconnect(slot, screenId, "no picture in 8 s")
      } else {
        val now = SystemClock.elapsedRealtime()
        val total = slot.netBytes.get()
        // The refs outlive each run, so dataAt only moves when the byte count grows between 8 s
        // checks.
        if (total > bytesSeen.element) {
          bytesSeen.element = total
          dataAt.element = now
        }
        when {
          // The 60 s limit from arming is checked first, so it fires even while data is still
          // arriving.
          now - armedAt >= 60_000L -> plugin.reconnect(slot, screenId, "no picture in 60 s")

          now - dataAt.element >= 30_000L -> plugin.reconnect(slot, screenId, "film sent nothing for 30 s")

          else -> plugin.mainHandler.postDelayed(this, 8_000L)
        }
      }
    }
  }
}
