package live.tronix.tv.player

/**
 * Pull a resume position back to the keyframe beneath it, so decoding starts on that keyframe
 * instead of decoding forward from it and discarding the output.
 *
 * Only where this play starts moves, and never by more than [maxBackUs].
 */
object KeyframeStart {

    /** Longest distance back to a keyframe that is still accepted. */
    const val MAX_BACK_US = 10_000_000L

    /** @return the position to start from; either the request, or the keyframe just beneath it. */
    fun startUs(requestedUs: Long, keyframeUs: Long, maxBackUs: Long = MAX_BACK_US): Long {
        // A zero or negative request, or a negative keyframe, leaves the request unchanged.
        if (requestedUs <= 0L || keyframeUs < 0L) return requestedUs
        // A keyframe above the request is not beneath it, so the request stands.
        if (keyframeUs > requestedUs) return requestedUs
        // A gap of exactly maxBackUs is accepted. For example, with a request of 25_000_000, a
        // keyframe at 12_000_000 leaves 25_000_000, while one at 18_000_000 gives 18_000_000.
        if (requestedUs - keyframeUs > maxBackUs) return requestedUs
        return keyframeUs
    }
}
