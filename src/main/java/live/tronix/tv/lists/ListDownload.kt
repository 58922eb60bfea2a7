package live.tronix.tv.lists

import java.io.File
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URL
import java.util.Locale

/**
 * Download a list document over HTTP(S) straight to a temp file.
 *
 *  - redirects are followed by hand, so the scheme of every target is checked;
 *  - optional size cap: the body stream counts as it reads and throws [TooLarge] the moment
 *    the cap is exceeded, so an endless body is cut off mid-stream;
 *  - streaming filter on disk: bytes flow from the socket through [JsonListFilter] into the
 *    temp file, so the body never sits in memory as a whole.
 *
 * The cap is opt-in (maxBytes = 0 disables it).
 *
 * Non-2xx answers and unusable redirects are returned as [Result] values, not exceptions.
 */
object ListDownload {

    /** Longest redirect chain that is followed. */
    private const val MAX_REDIRECTS = 20

    /** All redirect family members we are willing to follow manually. Everything outside
     *  200..299 and this set (304, 4xx, 5xx) is returned as-is. */
    private val REDIRECTS = setOf(HttpURLConnection.HTTP_MULT_CHOICE, 301, 302, 303, 307, 308)

    /** The body exceeded the size cap of [fetch]. */
    class TooLarge : IOException("too large")

    /** Wraps IOExceptions from the temp file, so disk trouble is told apart from transport
     *  trouble. */
    class FileTrouble(cause: IOException) : IOException(cause)

    /**
     * Outcome of [fetch]: [status] is the final HTTP status. On 2xx [file] holds the filtered
     * document with its size in [bytes] and the count reported by the filter in [items];
     * otherwise [file] is null.
     */
    class Result(val status: Int, val file: File?, val bytes: Long, val items: Int)

    /**
     * Stream the GET resource at [url] through [JsonListFilter] with [keep] into a new temp file
     * in [dir] and return it.
     * Caller owns the file (consume or delete).
     *
     * @param maxBytes Size cap (0 = no cap): counted on the body bytes as they are read,
     *   exceeding it throws [TooLarge].
     * @throws java.net.ProtocolException redirects exceed MAX_REDIRECTS.
     * @throws FileTrouble the temp file could not be created or written.
     */
    fun fetch(
        url: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        keep: Set<String>?,
        dir: File,
        maxBytes: Long = 0,
    ): Result {
        val connection = open(url, connectTimeoutMs, readTimeoutMs) {
            it.setRequestProperty("Accept", "application/json")
            acceptLanguage()?.let { language -> it.setRequestProperty("Accept-Language", language) }
        }

        try {
            val status = connection.responseCode
            if (status !in 200..299) return Result(status, null, 0, 0)

            // Unknown length (chunked/identity without Content-Length) is -1: only declared
            // excess is cut off here, the streaming counting below is the actual cap.
            if (maxBytes > 0 && connection.contentLengthLong > maxBytes) throw TooLarge()

            // The temp file is created only after status and declared length have passed, so
            // early returns and TooLarge leave nothing on disk.
            val tmp = disk {
                dir.mkdirs()
                File.createTempFile("list-", ".json", dir)
            }

            try {
                // use closes the socket stream even when the filter or the cap throws.
                val items = connection.inputStream.use { raw ->
                    val body = if (maxBytes > 0) Capped(raw, maxBytes) else raw

                    // Write errors, including the close, surface as FileTrouble via DiskOut.
                    DiskOut(disk { FileOutputStream(tmp) }).use { out ->
                        JsonListFilter(keep).copy(body, out)
                    }
                }
                // Read after DiskOut has been closed by use, so the length covers all written
                // bytes.
                return Result(status, tmp, tmp.length(), items)
            } catch (e: Throwable) {
                // Any failure (TooLarge, FileTrouble, transport, filter) removes the partial
                // file before rethrowing, so the caller only ever gets a complete document.
                tmp.delete()
                throw e
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * GET [url], following redirects by hand, each hop set up by [setup]: the connection of the
     * final answer, which the caller disconnects. Its status is a redirect only when the Location is
     * missing, malformed or not http(s).
     *
     * @throws java.net.ProtocolException redirects exceed MAX_REDIRECTS.
     */
    internal fun open(
        url: String,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        setup: (HttpURLConnection) -> Unit = {},
    ): HttpURLConnection {
        // A malformed string throws MalformedURLException here, before the scheme check.
        var url = URL(url)
        // Scheme allow-list first: "file:", "jar:" etc. are not allowed to reach HttpURLConnection,
        // only HTTP(S) survives.
        require(url.protocol == "http" || url.protocol == "https") { "http(s) only" }

        var redirects = 0

        while (true) {
            val connection = url.openConnection() as HttpURLConnection

            val next = try {
                connection.requestMethod = "GET"
                connection.connectTimeout = connectTimeoutMs
                connection.readTimeout = readTimeoutMs
                // Redirects are followed by hand below.
                connection.instanceFollowRedirects = false
                connection.allowUserInteraction = false
                setup(connection)

                val status = connection.responseCode
                if (status !in REDIRECTS) return connection

                val location = connection.getHeaderField("Location")
                val target = location?.let {
                    try {
                        URL(url, it)
                    } catch (e: MalformedURLException) {
                        null
                    }
                }

                // Also true when target is null, so a missing or malformed Location ends the
                // chain with the redirect status, like a non-http(s) target.
                if (target?.protocol != "http" && target?.protocol != "https") return connection
                // Pre-increment: MAX_REDIRECTS hops are followed and the next one throws.
                if (++redirects > MAX_REDIRECTS) throw ProtocolException("too many redirects")
                target
            } catch (e: Throwable) {
                connection.disconnect()
                throw e
            }
            // Each hop's connection is released before the next one is opened.
            connection.disconnect()
            url = next
        }
    }

    /** [block]'s IOExceptions become [FileTrouble]. */
    internal inline fun <T> disk(block: () -> T): T =
        try {
            block()
        } catch (e: IOException) {
            throw FileTrouble(e)
        }

    /**
     * Device locale as Accept-Language header, null when the language is empty, so no header
     * is sent then.
     *
     * The bare language gets a fixed q=0.5 weight.
     */
    private fun acceptLanguage(): String? {
        val locale = Locale.getDefault()
        val lang = locale.language.takeIf { it.isNotEmpty() } ?: return null
        val country = locale.country.takeIf { it.isNotEmpty() }

        // Example: en_US gives "en-US,en;q=0.5"; a bare "de" gives "de;q=0.5".
        val main = if (country != null) "$lang-$country," else ""

        return "$main$lang;q=0.5"
    }

    /** Output to the temp file: every IOException from it becomes a [FileTrouble]. */
    private class DiskOut(private val out: OutputStream) : OutputStream() {
        override fun write(b: Int) {
            try {
                out.write(b)
            } catch (e: IOException) {
                throw FileTrouble(e)
            }
        }

        override fun write(b: ByteArray, off: Int, len: Int) {
            try {
                out.write(b, off, len)
            } catch (e: IOException) {
                throw FileTrouble(e)
            }
        }

        override fun flush() {
            try {
                out.flush()
            } catch (e: IOException) {
                throw FileTrouble(e)
            }
        }

        override fun close() {
            try {
                out.close()
            } catch (e: IOException) {
                throw FileTrouble(e)
            }
        }
    }

    /**
     * Byte-exact counting towards [max]: every read (or skip) reports what actually flows through,
     * the first byte too much throws [TooLarge].
     *
     * markSupported()=false, so mark()/reset() cannot be used around the counting.
     */
    private class Capped(input: InputStream, private val max: Long) : FilterInputStream(input) {
        private var count = 0L

        /**
         * -1 (end of stream) and 0 are returned uncounted.
         */
        private fun counted(n: Int): Int {
            if (n > 0) {
                count += n
                // Strictly greater, so exactly max bytes pass: with max = 100 the 100th byte is
                // accepted and the 101st throws.
                if (count > max) throw TooLarge()
            }
            return n
        }

        override fun read(): Int {
            // -1 (end of stream) is not counted.
            val b = super.read()
            if (b >= 0) counted(1)
            return b
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int =
            counted(super.read(b, off, len))

        /**
         * Skipped bytes count as well, so skipping cannot get past the cap.
         */
        override fun skip(n: Long): Long {
            val done = super.skip(n)
            if (done > 0) {
                count += done
                if (count > max) throw TooLarge()
            }
            return done
        }

        override fun markSupported(): Boolean = false
    }
}
