/*
 * Drives the TronixLists plugin through TestApp.call against a local HttpServer. It checks list
 * fetching with key filtering, redirects and a byte cap, the release of cached files, the
 * streaming JsonListFilter on its own, and XMLTV guide fetching cut to a channel and time window.
 * serve registers a handler for a path before the call that reads it. cache lists what a method
 * left under the activity's cache directory, so the failing cases can be checked to leave no
 * partial files. The server binds a free port and is stopped after each test.
 */
package live.tronix.tv.lists

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.GZIPOutputStream
import live.tronix.tv.TestApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TronixListsTest {
    /**
     * Port 0 lets the system choose a free port, and base reads the chosen port back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val app = TestApp()

    @After
    fun stop() = server.stop(0)

    /** [body] goes out chunked, so only the streaming count can cap it. */
    private fun serve(path: String, body: ByteArray, status: Int = 200, location: String? = null) =
        server.createContext(path) { ex ->
            location?.let { ex.responseHeaders.add("Location", it) }
            // In HttpServer a length of 0 sends a chunked body with no Content-Length, and -1
            // sends no body at all, which the redirects here use.
            ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else 0)
            ex.responseBody.use { it.write(body) }
        }

    private fun call(method: String, options: String) = app.call("TronixLists", method, options)!!
    /**
     * Joins the rejection's code and message; optString gives an empty code when none is set,
     * which is why the missing-url case below starts with a colon.
     */
    private fun rejected(method: String, options: String) = call(method, options).rejected!!.let {
        it.optString("code") + ": " + it.getString("message")
    }
    private fun cache(name: String) = File(app.activity.cacheDir, name).list().orEmpty().toList()

    @Test
    fun fetchAndRelease() {
        serve("/list", """[{"a":1,"b":{"x":[1,2.50]},"c":"z"},7,{"c":null}]""".toByteArray())
        serve("/old", ByteArray(0), 302, "/list")
        // /old answers 302 to /list, so status 200 shows the redirect was followed; keep retains
        // only b and c in each object, so a is dropped, the bare 7 stays and nested values such as
        // 2.50 are copied as written.
        val r = call("fetch", """{"url":"$base/old","keep":["b","c",""]}""").resolved!!
        assertEquals(200, r.getInt("status"))
        // items counts the three top-level array elements.
        assertEquals(3, r.getInt("items"))
        val file = File(r.getString("path"))
        assertEquals("""[{"b":{"x":[1,2.50]},"c":"z"},7,{"c":null}]""", file.readText())

        val outside = File.createTempFile("keep", ".json")
        // The first path lies outside the cache; the second climbs out of the list folder with ..
        // and back into it, so it names the same cached file. The test expects the outside file to
        // survive and the cached file to be deleted.
        for (p in listOf(outside.path, "${file.parent}/../xtream-lists/${file.name}")) call("release", """{"path":"$p"}""")
        assertTrue(outside.delete())
        assertFalse(file.exists())

        // Past the cap mid-stream, a redirect to another scheme, no url.
        serve("/big", "[${"1,".repeat(3000)}1]".toByteArray())
        // The body is about 6000 bytes sent chunked, so the 1000-byte maxBytes can only trip while
        // streaming, and the failed fetch must leave the list folder empty.
        assertEquals("too_large: TooLarge", rejected("fetch", """{"url":"$base/big","maxBytes":1000}"""))
        assertEquals(listOf<String>(), cache("xtream-lists"))
        serve("/ftp", ByteArray(0), 301, "ftp://127.0.0.1/list")
        // A redirect to ftp is not followed: the 301 itself comes back with zero items and no
        // path.
        val ftp = call("fetch", """{"url":"$base/ftp"}""").resolved!!
        assertEquals("301 0 false", "${ftp.getInt("status")} ${ftp.getInt("items")} ${ftp.has("path")}")
        assertEquals(": url required", rejected("fetch", "{}"))
    }

    @Test
    fun filterDocuments() {
        fun copy(doc: String): String {
            val out = ByteArrayOutputStream()
            // n is the number of top-level array items copied; a document that is not an array
            // gives 0.
            val n = JsonListFilter(setOf("a")).copy(doc.byteInputStream(), out)
            return "$n $out"
        }
        // A top-level object is copied whole, with its whitespace removed; keys are filtered only
        // in objects that are items of the top-level array.
        assertEquals("""0 {"b":[{"c":1}],"a":true}""", copy(""" {"b": [{"c": 1}], "a": true} """))
        assertEquals("0 \"s\"", copy("\"s\""))
        // The nested array item is copied untouched, while the second item loses b because only a
        // is kept, leaving an empty object.
        assertEquals("2 [[{\"b\":1}],{}]", copy("[[{\"b\":1}],{\"b\":2}]"))
        // Empty input, an unclosed array, trailing data, a stray closing bracket and an unquoted
        // key must all throw.
        for (bad in listOf("", "[1,", "[1] 2", "1],[2", "{a:1}")) {
            assertTrue(bad, runCatching { copy(bad) }.isFailure)
        }
    }

    @Test
    fun fetchGuide() {
        // Builds one programme element; start and stop finish a shared timestamp prefix and may
        // carry an offset.
        fun p(ch: String, start: String, stop: String, inner: String = "") =
            """<programme start="2026121$start" stop="2026121$stop" channel="$ch">$inner</programme>"""
        val xml = """<?xml version="1.0" encoding="UTF-8"?><!DOCTYPE tv SYSTEM "xmltv.dtd"><tv>
            <channel id="a"><display-name>A One</display-name><display-name>A</display-name></channel>
            ${p("a", "6170000 +0000", "6180000 +0000")}
            ${p("a", "6190000 +0100", "6193000 +0100", "<title>News</title><title>Nouvelles</title>")}
            ${p("b", "6190000", "6200000", "<title>Film &amp; more</title><desc>d</desc>")}
            ${p("b", "6200000 +0000", "6210000 +0000")}
            ${p("z", "6190000", "6200000")}</tv>"""
        val gz = ByteArrayOutputStream().also { GZIPOutputStream(it).use { z -> z.write(xml.toByteArray()) } }
        serve("/guide.xml.gz", gz.toByteArray())
        // Asks for channels a, b and x over a 7200-second window.
        val window = """"channelIds":["a","b","x"],"fromSec":1797444000,"toSec":1797451200"""
        val r = call("fetchGuide", """{"url":"$base/guide.xml.gz",$window}""").resolved!!
        // Only programmes that overlap the window stay. The first a programme stops exactly at
        // fromSec and the last b programme starts exactly at toSec, so both are left out. Channel
        // z was not asked for, and x has no data.
        assertEquals("200 2 2 false", listOf("status", "channels", "programmes", "truncated").joinToString(" ") { r.get(it).toString() })
        // Expects only the first title to be kept, &amp; to be unescaped and a missing desc to be
        // written as null. A channel takes its first display-name, and b, which has no channel
        // element, falls back to its id. b's times have no offset and come out as UTC.
        assertEquals(
            """{"programmes":[{"channel":"a","start":1797444000,"stop":1797445800,"title":"News","desc":null},""" +
                """{"channel":"b","start":1797447600,"stop":1797451200,"title":"Film & more","desc":"d"}],""" +
                """"channels":{"a":"A One","b":"b"}}""",
            File(r.getString("path")).readText(),
        )

        serve("/html", "<html><body/></html>".toByteArray())
        serve("/text", "not xml".toByteArray())
        // /none has no handler, so the server's own 404 comes back as http_404.
        assertEquals("http_404: guide server answered HTTP 404", rejected("fetchGuide", """{"url":"$base/none",$window}"""))
        // An HTML page and plain text are both refused as not XMLTV, and neither may leave work
        // files behind.
        for (u in listOf("html", "text")) assertEquals("not_xmltv: not an XMLTV guide", rejected("fetchGuide", """{"url":"$base/$u",$window}"""))
        assertEquals(listOf<String>(), cache("xmltv-work"))
        // A non-http url, a blank channel id and an empty window where fromSec equals toSec are
        // all rejected with the code invalid.
        for (bad in listOf(""""url":"ftp://127.0.0.1/g",$window""", """"url":"$base/g","channelIds":[" "],"fromSec":1,"toSec":2""",
            """"url":"$base/g","channelIds":["a"],"fromSec":2,"toSec":2""")) {
            assertEquals("invalid", call("fetchGuide", "{$bad}").rejected!!.getString("code"))
        }
    }
}
