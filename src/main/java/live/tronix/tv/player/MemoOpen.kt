package live.tronix.tv.player

import java.io.IOException

/**
 * Which address a [MemoDataSource] opens: the landing [RedirectMemo]
 * remembers for the original while it still answers for the same file,
 * else the original, whose landing is then remembered.
 */
object MemoOpen {

    /** The upstream as [open] needs it; [open] of an address answers its length. */
    interface Http {
        fun open(address: String): Long
        fun responseCode(): Int
        fun header(name: String): String?
        /** The address the last open landed on after redirects. */
        fun landed(): String?
        fun close()
    }

    /**
     * Opens [original] at [position] through [http], the remembered landing
     * first; [onDirect] hears whether the landing was kept (true) or dropped
     * (false). A direct open that fails, is refused or describes another file
     * turns the memo off.
     */
    fun open(memo: RedirectMemo, original: String, position: Long, http: Http, onDirect: (Boolean) -> Unit): Long {
        val direct = memo.directFor(original)
        if (direct != null) {
            val length = try {
                val n = http.open(direct)
                val code = http.responseCode()
                if (RedirectMemo.sameFile(code, position, totalOf(code, http), memo.totalFor(original))) n else null
            } catch (_: IOException) { null }
            if (length != null) {
                onDirect(true)
                return length
            }
            runCatching { http.close() }
            memo.off()
            onDirect(false)
        }
        val length = http.open(original)
        http.landed()?.let { memo.remember(original, it, totalOf(http.responseCode(), http)) }
        return length
    }

    private fun totalOf(code: Int, http: Http): Long =
        RedirectMemo.totalOf(code, http.header("Content-Range"), http.header("Content-Length"))
}
