package live.tronix.tv.player.mpv

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import live.tronix.tv.player.StreamMime
import live.tronix.tv.player.VodStartReport

/**
 * A loopback HTTP relay that gives libmpv local URLs for remote streams.
 *
 * It serves `GET` and `HEAD` for registered tokens, follows upstream
 * redirects itself, forwards the `Range` header and passes back the
 * media headers (`Content-Type`, `Content-Length`, `Content-Range`,
 * `Accept-Ranges`). HLS playlists are read whole and every URL in them
 * is rewritten to point back at this relay, one token per URL.
 *
 * `clear()` cancels every forward in progress and closes every client
 * socket, which unblocks any pending read or write. All forwarded bytes
 * are counted into `meter`.
 */
internal class StreamProxy(
    /** Counts the bytes forwarded through the relay. */
    private val meter: AtomicLong,
    /** Told when a stream opens, fails, and sends its first byte. */
    private val start: VodStartReport,
) {
    private class Forward(val client: Socket) {
        @Volatile var cancelled = false
        @Volatile var upstream: HttpURLConnection? = null

        /** Marks this forward cancelled and closes both its ends. */
        fun cancel() {
            cancelled = true
            runCatching { upstream?.disconnect() }
            runCatching { client.close() }
        }
    }

    @Volatile private var server: ServerSocket? = null

    /** HTTP status of the most recent upstream failure, 0 if none. */
    @Volatile var lastHttpStatus: Int = 0
        private set

    private val lock = Any()

    /** Maps `token` -> remote URL, dropping the least recently used past
     *  [MAX_ROUTES], so a live playlist that is read again keeps its token.
     *  Guarded by `lock`. */
    private val routes = object : LinkedHashMap<String, String>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?): Boolean =
            size > MAX_ROUTES
    }

    private val clients: MutableSet<Socket> =
        Collections.newSetFromMap(ConcurrentHashMap())

    /** token -> the GET currently being forwarded for it. */
    private val active = ConcurrentHashMap<String, Forward>()

    @Volatile private var pool: ExecutorService? = null

    private val random = SecureRandom()

    fun start(): Boolean {
        if (server != null) return true
        return try {
            val ss = ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"))
            val ex = Executors.newCachedThreadPool { r ->
                Thread(r, "tronix-mpv-relay").apply { isDaemon = true }
            }
            server = ss
            pool = ex
            ex.execute { acceptLoop(ss, ex) }
            true
        } catch (e: Exception) {
            Log.w(TAG, "Relay did not start: ${e.javaClass.simpleName}")
            false
        }
    }

    /** The relayed URL mpv should open for `url`, or null if the proxy
     *  is not running. */
    fun register(url: String): String? {
        val ss = server ?: return null
        val token = newToken()
        synchronized(lock) { routes[token] = url }
        return "http://127.0.0.1:" + ss.localPort + "/r/" + token + extOf(url)
    }

    fun clear() {
        synchronized(lock) { routes.clear() }
        lastHttpStatus = 0
        for (f in active.values.toList()) f.cancel()
        active.clear()
        for (c in clients.toList()) closeQuietly(c)
    }

    fun stop() {
        clear()
        runCatching { server?.close() }
        server = null
        pool?.shutdownNow()
        pool = null
    }

    private fun newToken(): String {
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        val sb = StringBuilder(32)
        for (b in bytes) sb.append("%02x".format(Locale.US, b.toInt() and 0xff))
        return sb.toString()
    }

    /** The target's lowercased file extension with its dot, when it
     *  matches [EXT]; empty otherwise. */
    private fun extOf(target: String): String {
        val tail = runCatching { Uri.parse(target).lastPathSegment }.getOrNull() ?: return ""
        val dot = tail.lastIndexOf('.')
        if (dot < 0) return ""
        val ext = tail.substring(dot + 1)
        return if (ext.matches(EXT)) "." + ext.lowercase(Locale.US) else ""
    }

    private fun acceptLoop(ss: ServerSocket, ex: ExecutorService) {
        while (!ss.isClosed) {
            val client = try {
                ss.accept()
            } catch (e: IOException) {
                return
            }
            clients.add(client)
            try {
                ex.execute { serve(client) }
            } catch (e: Exception) {
                clients.remove(client)
                closeQuietly(client)
            }
        }
    }

    private fun serve(client: Socket) {
        try {
            client.soTimeout = 30_000
            runCatching { client.tcpNoDelay = true }
            val input = client.inputStream
            val requestLine = readLine(input) ?: return
            var range: String? = null
            while (true) {
                val header = readLine(input) ?: return
                if (header.isEmpty()) break
                val colon = header.indexOf(':')
                if (colon > 0 && header.substring(0, colon).trim()
                        .equals("range", ignoreCase = true)) {
                    range = header.substring(colon + 1).trim()
                }
            }
            val parts = requestLine.split(' ')
            val out = client.outputStream
            if (parts.size < 2 || (parts[0] != "GET" && parts[0] != "HEAD")) {
                respondEmpty(out, 405)
                return
            }
            val path = parts[1]
            if (!path.startsWith("/r/")) {
                respondEmpty(out, 404)
                return
            }
            val token = path.substring(3).substringBefore('?').substringBefore('.')
            val target = synchronized(lock) { routes[token] }
            if (target == null) {
                respondEmpty(out, 404)
                return
            }
            if (parts[0] == "HEAD") {
                forward(out, target, range, head = true, forward = null)
                return
            }
            // Only a GET is tracked, so clear() can cancel it.
            val fw = Forward(client)
            active.put(token, fw)?.cancel() // displace any older Forward for this exact token
            try {
                forward(out, target, range, head = false, forward = fw)
            } finally {
                active.remove(token, fw)
            }
        } catch (e: Exception) {
            // A failed request just ends this connection.
        } finally {
            clients.remove(client)
            closeQuietly(client)
        }
    }

    private fun forward(out: OutputStream, target: String, range: String?, head: Boolean, forward: Forward?) {
        var url = URL(target)
        var redirects = 0
        // Set once the final upstream answer is in; until then nothing has
        // been sent to the client.
        var conn: HttpURLConnection? = null
        try {
            while (true) {
                if (forward?.cancelled == true) return
                val c = url.openConnection() as HttpURLConnection
                if (forward != null) forward.upstream = c
                // Redirects are followed by hand below.
                c.instanceFollowRedirects = false
                c.connectTimeout = CONNECT_TIMEOUT_MS
                c.readTimeout = READ_TIMEOUT_MS
                c.setRequestProperty("Accept-Encoding", "identity")
                if (range != null) c.setRequestProperty("Range", range)
                if (head) c.requestMethod = "HEAD"

                val status = c.responseCode
                if (forward?.cancelled == true) {
                    c.disconnect()
                    return
                }
                if (status in 300..399 && status != 304) {
                    val location = c.getHeaderField("Location")
                    c.disconnect()
                    if (location == null || redirects++ >= MAX_REDIRECTS) {
                        respondEmpty(out, 502)
                        return
                    }
                    // Resolved against the URL that answered.
                    url = URL(url, location)
                    continue
                }
                conn = c

                if (status >= 400) {
                    lastHttpStatus = status
                    start.noteLoadError(status)
                    respondEmpty(out, status)
                    runCatching { c.disconnect() }
                    return
                }

                if (!head) start.noteOpen(redirects > 0)
                val contentType = c.contentType
                var sniffed: ByteArray? = null
                var sniffedLength = 0
                val playlist = contentType?.contains("mpegurl", ignoreCase = true) == true ||
                    url.path.endsWith(".m3u8", ignoreCase = true) ||
                    url.path.endsWith(".m3u", ignoreCase = true) ||
                    // Otherwise look at the first bytes of the body.
                    (!head && (status == 200 || status == 206) && fromStart(range) && run {
                        sniffedLength = readHead(c.inputStream, ByteArray(COPY_BUFFER).also { sniffed = it })
                        sniffedLength > 0 && StreamMime.looksPlaylist(sniffed!!, sniffedLength)
                    })
                if (playlist && !head) {
                    val body = readCapped(c.inputStream, MAX_PLAYLIST_BYTES, sniffed, sniffedLength)
                    meter.addAndGet(body.size.toLong())
                    val rewritten = rewritePlaylist(String(body, Charsets.UTF_8), url)
                    val bytes = rewritten.toByteArray(Charsets.UTF_8)
                    val sb = StringBuilder()
                    sb.append("HTTP/1.1 200 OK\r\n")
                    sb.append("Content-Type: application/vnd.apple.mpegurl\r\n")
                    sb.append("Content-Length: ").append(bytes.size).append("\r\n")
                    sb.append("Connection: close\r\n\r\n")
                    out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
                    out.write(bytes)
                    out.flush()
                    runCatching { c.disconnect() }
                    return
                }

                val reason = reasonOf(status)
                val sb = StringBuilder()
                sb.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n")
                if (contentType != null) sb.append("Content-Type: ").append(contentType).append("\r\n")
                c.getHeaderField("Content-Length")?.let { sb.append("Content-Length: ").append(it).append("\r\n") }
                c.getHeaderField("Content-Range")?.let { sb.append("Content-Range: ").append(it).append("\r\n") }
                val acceptRanges = c.getHeaderField("Accept-Ranges") ?: if (status == 206) "bytes" else null
                acceptRanges?.let { sb.append("Accept-Ranges: ").append(it).append("\r\n") }
                sb.append("Connection: close\r\n\r\n")
                out.write(sb.toString().toByteArray(Charsets.ISO_8859_1))
                out.flush()
                if (head) {
                    runCatching { c.disconnect() }
                    return
                }

                val input = c.inputStream
                val buf = sniffed ?: ByteArray(COPY_BUFFER)
                var pending = sniffedLength
                var sawBytes = false
                while (true) {
                    val n = if (pending > 0) pending.also { pending = 0 } else input.read(buf)
                    if (n < 0) break
                    if (n == 0) continue
                    meter.addAndGet(n.toLong())
                    // Report the first forwarded bytes once.
                    if (!sawBytes) {
                        sawBytes = true
                        if (start.active) start.noteBytes(SystemClock.elapsedRealtime())
                    }
                    out.write(buf, 0, n)
                }
                out.flush()
                runCatching { c.disconnect() }
                return
            }
        } catch (e: SocketTimeoutException) {
            // Upstream stopped answering; 504 if nothing was sent yet.
            safeRespond(out, 504, conn == null)
            runCatching { conn?.disconnect() }
            return
        } catch (e: IOException) {
            // Includes UnknownHostException; 502 if nothing was sent yet.
            safeRespond(out, 502, conn == null)
            // A cancelled forward fails here too, but is not worth a log line.
            if (conn == null && forward?.cancelled != true) {
                Log.w(TAG, "Relay could not reach the server: ${e.javaClass.simpleName}")
            }
            runCatching { conn?.disconnect() }
            return
        } catch (e: Throwable) {
            runCatching { conn?.disconnect() }
            throw e
        }
    }

    /** Answers with an empty `status` response, but only if nothing has
     *  been sent to the client yet. */
    private fun safeRespond(out: OutputStream, status: Int, headersNotSentYet: Boolean) {
        if (headersNotSentYet) runCatching { respondEmpty(out, status) }
    }

    /** Rewrites every media URL in a playlist to route back through this
     *  relay, resolving relative URLs against the playlist's own URL. */
    private fun rewritePlaylist(raw: String, base: URL): String {
        val text = raw.removePrefix("\uFEFF").trimStart()
        val sb = StringBuilder(text.length + 256)
        for (line in text.split('\n')) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) sb.append(trimmed)
            else if (trimmed.startsWith("#")) {
                // A tag: only `URI="..."` carries one.
                sb.append(URI_ATTR.replace(trimmed) { m -> "URI=\"" + relayed(base, m.groupValues[1]) + "\"" })
            } else {
                sb.append(relayed(base, trimmed))
            }
            sb.append('\n')
        }
        return sb.toString()
    }

    private fun relayed(base: URL, ref: String): String {
        val absolute = runCatching { URL(base, ref) }.getOrNull() ?: return ref
        if (absolute.protocol != "http" && absolute.protocol != "https") return ref
        return register(absolute.toString()) ?: ref
    }

    private fun respondEmpty(out: OutputStream, status: Int) {
        val msg = "HTTP/1.1 $status ${reasonOf(status)}\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
        out.write(msg.toByteArray(Charsets.ISO_8859_1))
        out.flush()
    }

    private fun reasonOf(status: Int): String =
        when (status) {
            200 -> "OK"
            206 -> "Partial Content"
            403 -> "Forbidden"
            404 -> "Not Found"
            405 -> "Method Not Allowed"
            502 -> "Bad Gateway"
            504 -> "Gateway Timeout"
            else -> "Status"
        }

    /** A CRLF/LF-terminated line without its terminator; null at EOF. */
    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream(128)
        while (true) {
            val b = input.read()
            when {
                b < 0 -> return if (line.size() == 0) null else line.toString("ISO-8859-1")
                b == '\n'.code -> return line.toString("ISO-8859-1")
                b == '\r'.code -> Unit
                else -> line.write(b)
            }
            if (line.size() > MAX_HEADER_LINE) return null
        }
    }

    /** Whether the request asks for the stream from its start. */
    private fun fromStart(range: String?): Boolean =
        range == null || FROM_START.matches(range)

    private fun readHead(input: InputStream, buf: ByteArray): Int {
        var filled = 0
        while (filled < HEAD_BYTES) {
            val n = input.read(buf, filled, buf.size - filled)
            if (n < 0) return if (filled == 0) -1 else filled
            filled += n
        }
        return filled
    }

    /** Reads the whole body after any bytes already read, failing once it
     *  grows past `max`. */
    private fun readCapped(input: InputStream, max: Int, seeded: ByteArray? = null, seededLength: Int = 0): ByteArray {
        val out = ByteArrayOutputStream(16 * 1024)
        if (seeded != null && seededLength > 0) out.write(seeded, 0, seededLength)
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            if (out.size() > max) throw IOException("playlist too large")
        }
        return out.toByteArray()
    }

    private fun closeQuietly(c: Socket) {
        runCatching { c.close() }
    }

    companion object {
        private const val TAG = "TronixMpvRelay"
        private const val CONNECT_TIMEOUT_MS = 8_000
        private const val READ_TIMEOUT_MS = 15_000
        private const val MAX_REDIRECTS = 5
        private const val MAX_ROUTES = 600
        private const val MAX_HEADER_LINE = 8 * 1024
        private const val MAX_PLAYLIST_BYTES = 4 * 1024 * 1024
        private const val COPY_BUFFER = 64 * 1024
        private const val HEAD_BYTES = 64
        private val URI_ATTR = Regex("URI=\"([^\"]+)\"")
        private val EXT = Regex("[A-Za-z0-9]{1,5}")
        private val FROM_START = Regex("bytes=0-\\d*", RegexOption.IGNORE_CASE)
    }
}
