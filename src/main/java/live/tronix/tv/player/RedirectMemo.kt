package live.tronix.tv.player

/**
 * Remembers, per original URL, the http(s) URL its requests landed on after
 * redirects, together with the file size seen there. Only the most recent
 * [MAX_ENTRIES] originals are kept, and nothing is remembered while off.
 */
class RedirectMemo {
    private var enabled = false
    /**
     * Insertion order, so the first key is always the least recently remembered original.
     */
    private val entries = LinkedHashMap<String, Entry>()

    /** Turn remembering on or off and start from empty. */
    @Synchronized
    fun reset(enabled: Boolean) {
        this.enabled = enabled
        entries.clear()
    }

    /** The landing URL known for [original], if any and if remembering is on. */
    @Synchronized
    fun directFor(original: String): String? = if (enabled) entries[original]?.target else null

    /** The full size recorded for [original], or -1 when none is. */
    @Synchronized
    fun totalFor(original: String): Long = entries[original]?.totalBytes ?: -1L

    /**
     * Remember that requests for [original] land on [target], a file of
     * [totalBytes] bytes, or -1 when the size is unknown. A landing that is
     * the original itself, or not an http(s) URL, is not kept.
     */
    @Synchronized
    fun remember(original: String, target: String, totalBytes: Long) {
        // A landing equal to its original would save no redirect.
        if (!enabled || target == original) return
        if (!target.startsWith("http://") && !target.startsWith("https://")) return
        // Removing first moves the key to the end, because re-putting an existing key keeps its
        // old place in insertion order.
        entries.remove(original)
        entries[original] = Entry(target, totalBytes)
        // With four entries, remembering a fifth original drops the oldest.
        while (entries.size > MAX_ENTRIES) entries.remove(entries.keys.first())
    }

    /** Turn remembering off and drop every remembered landing. */
    @Synchronized
    fun off() {
        enabled = false
        entries.clear()
    }

    private class Entry(val target: String, val totalBytes: Long)

    companion object {
        private const val MAX_ENTRIES = 4

        /**
         * The full size a `Content-Range` reports — `bytes 0-1/5274162777`
         * means 5 274 162 777 bytes in total — or -1 when it does not say.
         * `*` (length unknown) answers -1.
         */
        fun contentRangeTotal(value: String?): Long {
            val s = value?.trim() ?: return -1L
            val slash = s.lastIndexOf('/')
            if (slash < 0) return -1L
            // Text after the last slash is read, so `*`, an empty total or junk all give -1.
            val total = s.substring(slash + 1).trim().toLongOrNull() ?: return -1L
            // A zero total is treated as unknown.
            return if (total > 0) total else -1L
        }

        /**
         * The size of the file a response describes: a 206 names it in
         * `Content-Range`, a 200 in `Content-Length`; -1 when the response
         * does not say.
         */
        fun totalOf(code: Int, contentRange: String?, contentLength: String?): Long = when (code) {
            206 -> contentRangeTotal(contentRange)
            // A missing, unparsable or zero Content-Length gives -1.
            200 -> contentLength?.trim()?.toLongOrNull()?.takeIf { it > 0 } ?: -1L
            else -> -1L
        }

        /**
         * Whether a successful answer describes the known file. Past the
         * start only a 206 whose total matches a known total counts; at the
         * start a matching total counts, and so does any answer when either
         * total is unknown.
         */
        fun sameFile(code: Int, position: Long, answerTotal: Long, knownTotal: Long): Boolean = when {
            code !in 200..299 -> false
            // A 200 past the start restarts at byte 0 rather than the range asked for, and an
            // unknown total proves nothing, so only a 206 with matching totals passes.
            position > 0 -> code == 206 && knownTotal > 0 && answerTotal == knownTotal
            else -> knownTotal <= 0 || answerTotal <= 0 || answerTotal == knownTotal
        }
    }
}
