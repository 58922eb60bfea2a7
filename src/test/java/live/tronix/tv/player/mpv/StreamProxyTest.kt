/*
 * mediaServer is the local HTTP source shared by both mpv tests. It binds a loopback port that the
 * OS picks and serves the paths listed in its comment. StreamProxyTest registers those URLs with a
 * StreamProxy, fetches the relay URLs it returns and checks status codes, headers, bodies and
 * playlist rewriting.
 */
package live.tronix.tv.player.mpv

import com.sun.net.httpserver.HttpServer
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.atomic.AtomicLong
import live.tronix.tv.player.VodStartReport
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A local server: /f.mp4 (1000 bytes, Range from a start), /go (302 to it), /l.m3u8, /live.m3u8 (300
 *  segments), /gone (404). */
fun mediaServer(): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
    // Byte i holds i.toByte(), so offset 990 holds 990.toByte() and a ranged body can be checked
    // against its offsets.
    val film = ByteArray(1000) { it.toByte() }
    createContext("/") { x ->
        val from = x.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
        val body = when (x.requestURI.path) {
            "/go" -> { x.responseHeaders["Location"] = "/f.mp4"; x.sendResponseHeaders(302, -1); null }
            "/f.mp4" -> film.copyOfRange(from ?: 0, 1000).also {
                // For "bytes=990-" this gives a 10-byte body and "bytes 990-999/1000", since the
                // header is read as the open-ended bytes=N- form.
                if (from != null) x.responseHeaders["Content-Range"] = "bytes $from-999/1000"
                x.responseHeaders["Content-Type"] = "video/mp4"
            }
            "/l.m3u8" -> "\uFEFF#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.bin\"\n\nseg.ts\n".toByteArray()
            "/live.m3u8" -> (0 until 300).joinToString("") { "s$it.ts\n" }.toByteArray()
            else -> { x.sendResponseHeaders(404, -1); null }
        }
        // A null body means the 302 or 404 has already been sent without one.
        if (body != null) {
            val code = if (from != null) 206 else 200
            if (x.requestMethod == "HEAD") {
                // A length of -1 tells HttpServer that no body follows, so the size goes into a
                // header set by hand.
                x.responseHeaders["Content-Length"] = body.size.toString(); x.sendResponseHeaders(code, -1)
            } else {
                x.sendResponseHeaders(code, body.size.toLong()); x.responseBody.write(body)
            }
        }
        x.close()
    }
    start()
}

@RunWith(RobolectricTestRunner::class)
class StreamProxyTest {
    private val server = mediaServer()
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * JUnit builds a new instance for each test, so each test gets its own server and running
     * proxy.
     */
    private val proxy = StreamProxy(AtomicLong(), VodStartReport()).apply { start() }

    @After fun end() { proxy.stop(); server.stop(0) }

    private fun get(url: String, range: String? = null, method: String = "GET") =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            range?.let { setRequestProperty("Range", it) }
        }

    @Test fun relaysRangeRedirectHeadAndErrors() {
        val ranged = get(proxy.register("$base/go")!!, "bytes=990-")
        assertEquals(206, ranged.responseCode)
        assertEquals("bytes 990-999/1000", ranged.getHeaderField("Content-Range"))
        assertEquals((990..999).map { it.toByte() }, ranged.inputStream.readBytes().toList())

        val film = proxy.register("$base/f.mp4")!!
        // Relay URLs are on loopback, under /r/, with a 32-hex-digit token and the source's
        // extension.
        assertTrue(film, film.matches(Regex("http://127\\.0\\.0\\.1:\\d+/r/[0-9a-f]{32}\\.mp4")))
        val head = get(film, method = "HEAD")
        assertEquals(200, head.responseCode)
        assertEquals("1000", head.getHeaderField("Content-Length"))

        assertEquals(404, get(proxy.register("$base/gone")!!).responseCode)
        // The proxy keeps the upstream status as well as passing it on.
        assertEquals(404, proxy.lastHttpStatus)
        assertEquals(404, get(film.substringBefore("/r/") + "/r/none").responseCode)
    }

    @Test fun rewritesPlaylistToRelayUrls() {
        val lines = get(proxy.register("$base/l.m3u8")!!).inputStream.readBytes().decodeToString().lines()
        val relay = "http://127\\.0\\.0\\.1:\\d+/r/[0-9a-f]{32}"
        // The byte order mark is dropped from the first line.
        assertEquals("#EXTM3U", lines[0])
        assertTrue(lines[1], lines[1].matches(Regex("#EXT-X-KEY:METHOD=AES-128,URI=\"$relay\\.bin\"")))
        // The blank line is kept, so the segment sits at index 3, and both the key URI and the
        // segment become relay URLs that keep their extensions.
        assertTrue(lines[3], lines[3].matches(Regex("$relay\\.ts")))
        // seg.ts does not exist upstream, so its relay answers with the server's 404.
        assertEquals(404, get(lines[3]).responseCode)

        // A live playlist refreshed again and again keeps its token while its segments' tokens come and go.
        val live = proxy.register("$base/live.m3u8")!!
        repeat(3) { assertEquals(200, get(live).responseCode) }
    }
}
