package live.tronix.tv.player

import android.os.SystemClock

import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.decoder.ffmpeg.FfmpegLibrary
import androidx.media3.exoplayer.ExoPlaybackException

import com.getcapacitor.JSObject

class PlayerListener(
  private val slot: TronixPlayerPlugin.PlayerSlot,
  private val plugin: TronixPlayerPlugin,
  private val screenId: String
) : Player.Listener {

  override fun onVideoSizeChanged(videoSize: VideoSize) {
    slot.videoW = videoSize.width
    slot.videoH = videoSize.height
    // A ratio of zero or less is read as square pixels, so format math never scales by 0.
    slot.pixelRatio = if (videoSize.pixelWidthHeightRatio > 0f) videoSize.pixelWidthHeightRatio else 1f
    plugin.applyFormat(slot)
  }

  override fun onPlaybackStateChanged(state: Int) {
    // A retry-as-HLS that reached ready proves the URL is HLS: remember it
    // so later loads go straight to HLS.
    if (state == Player.STATE_READY && slot.hlsByRetry) {
      slot.hlsByRetry = false
      slot.currentUrl?.let { StreamMime.rememberHls(it) }
    }
    // Time-shift buffer on the main screen: reaching the end means going live.
    if (state == Player.STATE_ENDED && screenId == "main" && plugin.tsBuffer) {
      plugin.tsGoLive(slot)
      return
    }
    // A live stream that ends is reconnected; VOD reports the natural "ended".
    if (state == Player.STATE_ENDED && slot.currentUrl != null) {
      if (slot.isLive) plugin.reconnect(slot, screenId, "live stream ended")
      else plugin.notifyListeners("playerState", JSObject().put("screenId", screenId).put("state", "ended"))
      return
    }
    val name = when (state) {
      Player.STATE_IDLE -> "idle"
      Player.STATE_BUFFERING -> "buffering"
      Player.STATE_READY -> "ready"
      Player.STATE_ENDED -> "ended"
      else -> "unknown"
    }
    plugin.notifyListeners("playerState", JSObject().put("screenId", screenId).put("state", name))
  }

  override fun onIsPlayingChanged(isPlaying: Boolean) {
    plugin.notifyListeners("playerState", JSObject().put("screenId", screenId).put("playing", isPlaying))
    // Log the start of playback on the main screen.
    if (isPlaying && screenId == "main") plugin.logVodStart(slot, "exo")
  }

  // Pause state is re-reported on every play-when-ready change.
  override fun onPlayWhenReadyChanged(
    playWhenReady: Boolean,
    reason: Int
  ) {
    // Both arguments are ignored; the plugin works out the pause state from the slot.
    plugin.reportPaused(slot, screenId)
  }

  override fun onRenderedFirstFrame() {
    slot.firstFrameSeen = true
    plugin.openShutterIfReady(slot)
    // A frame proves the stream works, so the reconnect budget resets and the pending watchdog is
    // cancelled.
    slot.reconnectAttempts = 0
    slot.watchdogRunnable?.let { plugin.mainHandler.removeCallbacks(it) }
    slot.watchdogRunnable = null
    // Record the main screen's first frame for start timing.
    if (screenId == "main") slot.vodStart.noteFirstFrame(SystemClock.elapsedRealtime())
  }

  override fun onPlayerError(error: PlaybackException) {
    val code = error.errorCode
    slot.lastError = error.errorCodeName
    val audioTrackError = code == PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED ||
      code == PlaybackException.ERROR_CODE_AUDIO_TRACK_WRITE_FAILED
    // An audio decoder that can't start or decode won't be fixed by a
    // reconnect: report it instead of looping.
    val unsupportedAudio = (code == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
      code == PlaybackException.ERROR_CODE_DECODING_FAILED) &&
      ((error as? ExoPlaybackException)?.rendererFormat?.sampleMimeType)
        ?.startsWith("audio/") == true

    // Time-shift errors skip HLS retry, reconnect and every playerError report.
    if (screenId == "main" && plugin.tsBuffer) {
      plugin.tsOnBufferError(slot, error)
      return
    }
    // StreamMime decides whether this error means the stream should be
    // retried as HLS, or that an HLS guess was wrong.
    when (StreamMime.afterError(
      slot.autoHlsRetry && slot.currentUrl != null,
      slot.hlsByRetry,
      slot.mpvOn,
      code,
      error.cause
    )) {
      StreamMime.AfterError.RETRY_AS_HLS -> {
        // The flag is cleared before retrying, so a second error on the same URL cannot retry as
        // HLS again.
        slot.autoHlsRetry = false
        plugin.retryAsHls(slot, screenId)
        return
      }
      // The HLS guess was wrong: un-flag it and carry on with the usual
      // error handling.
      StreamMime.AfterError.NOT_HLS -> {
        slot.hlsByRetry = false
        slot.currentMime = null
      }
      else -> {}
    }
    // This runs after the HLS decision, so a wrong HLS guess is un-flagged before an audio error
    // is reported.
    if (audioTrackError || unsupportedAudio) {
      // Reconnecting would re-open the stream and fail the same way.
      plugin.releaseWifiIfStopped(slot)
      plugin.notifyListeners("playerError", JSObject()
        .put("screenId", screenId)
        .put("code", "AUDIO_DECODE")
        .put("message", error.message ?: "Audio decoder failed"))
      return
    }
    // Non-live streams give up after 3 reconnects; all streams after 20.
    val exhausted = !slot.isLive && slot.reconnectAttempts >= 3
    if (slot.currentUrl != null && !exhausted && slot.reconnectAttempts < 20) {
      plugin.reconnect(slot, screenId, when (code) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "server stopped responding"
        else -> "stream error ${error.errorCodeName.removePrefix("ERROR_CODE_")}"
      })
      return
    }
    plugin.releaseWifiIfStopped(slot)
    // RECONNECT_EXHAUSTED is only sent for non-live IO errors. A live stream that hits 20 attempts
    // gets the raw error code below.
    if (slot.currentUrl != null && exhausted && error.errorCodeName.startsWith("ERROR_CODE_IO_")) {
      plugin.notifyListeners("playerError", JSObject()
        .put("screenId", screenId)
        .put("code", "RECONNECT_EXHAUSTED")
        .put("message", plugin.exhaustedMessage(error)))
      return
    }
    plugin.notifyListeners("playerError", JSObject()
      .put("screenId", screenId)
      .put("code", error.errorCodeName)
      .put("message", error.message ?: "Playback error"))
  }

  override fun onTracksChanged(tracks: Tracks) {
    plugin.notifyListeners("tracksChanged", JSObject().put("screenId", screenId))
    // Record when tracks first appear, for start timing.
    if (tracks.groups.isNotEmpty()) {
      slot.vodStart.noteTracks(SystemClock.elapsedRealtime())
    }
    // When no audio track of any audio group is supported by the renderers,
    // say so up front, listing the codecs.
    val audio = tracks.groups.filter { it.type == C.TRACK_TYPE_AUDIO }
    // A stream with no audio groups, such as video only, reports nothing.
    if (audio.isEmpty()) return
    val anyPlayable = audio.any { g ->
      (0 until g.length).any {
        g.isTrackSupported(it)
      }
    }
    if (anyPlayable) return
    val codecs = audio.flatMap { g ->
      (0 until g.length).map { i ->
        val f = g.getTrackFormat(i)
        // The MIME type falls back to the codecs string. Entries where both are null are dropped,
        // and duplicates are merged.
        f.sampleMimeType ?: f.codecs
      }
    }.filterNotNull().distinct().joinToString(", ")
    plugin.notifyListeners("audioUnsupported", JSObject()
      .put("screenId", screenId)
      .put("codecs", codecs)
      .put("ffmpegAvailable", try { FfmpegLibrary.isAvailable() } catch (e: Throwable) { false }))
  }

  override fun onCues(cueGroup: CueGroup) {
    if (slot.ccLive) {
      // Live captions: keep the current cues on the slot.
      val content = cueGroup.cues
      slot.ccCues = content
      // The first non-empty cue proves captions are present.
      if (content.isNotEmpty() && !slot.ccSeen) {
        slot.ccSeen = true
        plugin.notifyCaptions(slot, screenId)
      }
      // Draw them only while captions are shown.
      slot.subtitleView?.setCues(if (slot.ccShow) content else emptyList())
    } else {
      slot.subtitleView?.setCues(cueGroup.cues)
    }
  }
}
