package live.tronix.tv.player

import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.source.UnrecognizedInputFormatException

/**
 * Picks the MIME type to load a stream as, and remembers the URLs that
 * turned out to be HLS.
 */
object StreamMime {
    const val AUTO = "auto"

    // At most this many URLs are remembered; the least recently used goes first.
    private const val MAX_REMEMBERED = 512
    /**
     * Access order is on, so a lookup in playedAsHls counts as a use; once past 512 entries the
     * least recently used is dropped.
     */
    private val hls = object : LinkedHashMap<String, Boolean>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean =
            size > MAX_REMEMBERED
    }

    /**
     * Null gives false; surrounding spaces and case are ignored.
     */
    fun isAuto(option: String?) = option?.trim()?.equals(AUTO, ignoreCase = true) == true

    /**
     * The content type to load this stream as, or null to let the extractor
     * decide. With auto, a URL remembered as HLS loads as HLS.
     */
    fun forOption(option: String?, url: String): String? = when (option?.trim()?.lowercase()) {
        "video/mp2t" -> "video/mp2t"
        "application/x-mpegurl", "application/vnd.apple.mpegurl" -> "application/x-mpegURL"
        AUTO -> if (playedAsHls(url)) "application/x-mpegURL" else null
        else -> null
    }

    /**
     * A get reorders an access-ordered map, so reads need the lock too.
     */
    fun playedAsHls(url: String) = synchronized(hls) { hls[url] == true }

    fun rememberHls(url: String) = synchronized(hls) { hls[url] = true }

    /**
     * Whether the error says no extractor recognized the stream: by its code,
     * or by an [UnrecognizedInputFormatException] up to eight causes deep.
     */
    fun unrecognized(errorCode: Int, cause: Throwable?): Boolean {
        if (errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED) return true
        var t = cause
        var depth = 0
        // Checks at most eight throwables starting with cause itself, which also ends a looping
        // cause chain.
        while (t != null && depth++ < 8) {
            if (t is UnrecognizedInputFormatException) return true
            t = t.cause
        }
        return false
    }

    /**
     * What to do after a playback error: retry as HLS, stop trying HLS, or
     * go on as before. On mpv it is always as before.
     */
    fun afterError(retryLeft: Boolean, tryingHls: Boolean, onMpv: Boolean, errorCode: Int, cause: Throwable?) = when {
        onMpv -> AfterError.AS_BEFORE
        // Retry is checked first; an unsupported container counts as both unrecognized and
        // unreadable, so NOT_HLS only follows once no retry is left.
        retryLeft && unrecognized(errorCode, cause) -> AfterError.RETRY_AS_HLS
        tryingHls && unreadable(errorCode) -> AfterError.NOT_HLS
        else -> AfterError.AS_BEFORE
    }

    enum class AfterError { RETRY_AS_HLS, NOT_HLS, AS_BEFORE }

    /**
     * Whether the first [len] bytes of [b] begin with `#EXTM3U`, after an
     * optional UTF-8 BOM and whitespace.
     */
    fun looksPlaylist(b: ByteArray, len: Int): Boolean {
        var i = 0
        // A negative len or one past the array is clamped, so reads stay inside b.
        val n = len.coerceIn(0, b.size)
        // skip a UTF-8 byte order mark
        if (n >= 3 && b[0] == 0xEF.toByte() && b[1] == 0xBB.toByte() && b[2] == 0xBF.toByte()) i = 3
        // Only space, tab, CR and LF are skipped.
        while (i < n && (b[i] == ' '.code.toByte() || b[i] == '\t'.code.toByte() || b[i] == '\r'.code.toByte() || b[i] == '\n'.code.toByte())) i++
        // Too few bytes left answers false before any index past n is read.
        if (n - i < EXTM3U.size) return false
        for (j in EXTM3U.indices) if (b[i + j] != EXTM3U[j]) return false
        return true
    }

    /** Whether the error is a parsing error: container or manifest, malformed or unsupported. */
    fun unreadable(errorCode: Int): Boolean = when (errorCode) {
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
        PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED -> true
        else -> false
    }

    private val EXTM3U = "#EXTM3U".toByteArray(Charsets.US_ASCII)
}
