package live.tronix.tv.player

/**
 * Turns the video format setting into a view size inside a box.
 *
 * Box-relative, so the same math works for any container size.
 *
 * Returns the view size to apply, or null when it can't be computed (box or
 * source size unknown, or an unusable aspect ratio).
 */
object VideoFit {
    fun viewSize(
        format: String,
        boxW: Int,
        boxH: Int,
        videoW: Int,
        videoH: Int,
        pixelRatio: Float,
    ): IntArray? {
        if (boxW <= 0 || boxH <= 0) return null
        if (format == "fill") return intArrayOf(boxW, boxH)
        val target = when {
            format == "wide" -> 16f / 9f
            // "wide" skips this branch, so it works even when the source size is unknown.
            videoW <= 0 || videoH <= 0 -> return null // source unknown
            else -> videoW * pixelRatio / videoH // display aspect incl. pixel ratio
        }
        // A zero or NaN pixel ratio ends up here.
        if (target <= 0f || target.isInfinite() || target.isNaN()) return null
        // True when the picture is wider than the box.
        val pictureWider = target > boxW.toFloat() / boxH
        // Default formats contain the picture; "zoom" covers the box.
        val cover = format == "zoom"
        // Example with a 1920x1080 box and a 4:3 source: contain gives 1440x1080; zoom gives
        // 1920x1440.
        if (pictureWider != cover) {
            // Width matches the box; height follows the aspect (bars top/bottom
            // when containing, cropped top/bottom when covering).
            val h = Math.round(boxW / target)
            // Rounding is clamped only when containing, so the result stays between 1 px and the
            // box. A covering size may exceed the box.
            return intArrayOf(boxW, if (cover) h else h.coerceIn(1, boxH))
        }
        // Height matches the box; width follows the aspect (bars left/right when
        // containing, cropped left/right when covering).
        val w = Math.round(boxH * target)
        return intArrayOf(if (cover) w else w.coerceIn(1, boxW), boxH)
    }
}
