/*
 * Downloads an XMLTV guide and writes the part asked for as JSON to a temp file. fetch opens the
 * connection, and store saves the body to a work file, unzipping it when needed and capping its
 * size. cut parses that file with a pull parser, using children to walk an element's direct
 * children and time to read start and stop, while Counted measures the output. Nested try blocks
 * close the connection and delete the work file on every path, and delete the output when anything
 * fails.
 */
package live.tronix.tv.lists

import android.util.JsonWriter
import android.util.Xml
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.util.Calendar
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Fetch an XMLTV guide and cut it to some channels and a time window, straight to disk.
 *
 *  - GET over HTTP(S) by [ListDownload.open], which follows redirects by hand and checks the scheme
 *    of every target;
 *  - the body is stored uncompressed in a work file (gzip told by its magic bytes), up to
 *    [MAX_BODY] bytes;
 *  - the work file is parsed streaming and the kept programmes and channels are written to a temp
 *    file as one JSON object; programmes stop being added once it reaches [MAX_OUT] bytes;
 *  - the work file is deleted on every path.
 *
 * Disk trouble is thrown as [ListDownload.FileTrouble].
 */
object XmltvGuide {

    /** 256 MiB: the largest uncompressed guide taken. */
    private const val MAX_BODY = 256L * 1024 * 1024

    /** 8 MiB: no programme is added once the output has reached it. */
    private const val MAX_OUT = 8L * 1024 * 1024

    /** XMLTV time: "20261216183000 +0100"; the seconds, minutes, hours and the offset may be left off. */
    private val TIME = Regex("""(\d{4})(\d{2})(\d{2})(\d{2})?(\d{2})?(\d{2})?\s*(?:([+-])(\d{2})(\d{2}))?""")

    /** The final answer was not 2xx (a redirect without a usable http(s) target included). */
    class HttpStatus(val status: Int) : IOException("HTTP $status")

    /** The body is not XML, or its root is not <tv>. */
    class NotXmltv : IOException("not XMLTV")

    /** The uncompressed body exceeded [MAX_BODY]. */
    class TooLarge : IOException("too large")

    /**
     * Outcome of [fetch]: [file] holds {"programmes": [{channel, start, stop, title, desc}],
     * "channels": {id: display name}} with its size in [bytes]; [channels] is how many of the asked
     * ids got at least one programme; [truncated] tells that programmes were left out to fit.
     */
    class Result(
        val status: Int,
        val file: File,
        val channels: Int,
        val programmes: Int,
        val bytes: Long,
        val truncated: Boolean,
    )

    /**
     * Fetch the guide at [url] and keep the programmes of [ids] whose start..stop overlaps
     * [fromSec, toSec) (epoch seconds), into a new temp file in [dir]. The work file goes to [work].
     * Caller owns the file.
     *
     * @throws HttpStatus, NotXmltv, TooLarge, ListDownload.FileTrouble, java.util.zip.ZipException (broken gzip)
     */
    fun fetch(
        url: String,
        ids: List<String>,
        fromSec: Long,
        toSec: Long,
        connectTimeoutMs: Int,
        readTimeoutMs: Int,
        dir: File,
        work: File,
    ): Result {
        val connection = ListDownload.open(url, connectTimeoutMs, readTimeoutMs)
        try {
            val status = connection.responseCode
            // A non-2xx answer is thrown before any file exists, so nothing is left to clean up.
            if (status !in 200..299) throw HttpStatus(status)

            val xml = ListDownload.disk {
                work.mkdirs()
                File.createTempFile("xmltv-", ".xml", work)
            }
            try {
                store(connection.inputStream, xml)
                val out = ListDownload.disk {
                    dir.mkdirs()
                    File.createTempFile("guide-", ".json", dir)
                }
                try {
                    // On success the output file is returned to the caller; on any throwable,
                    // errors included, it is deleted before the throwable goes on.
                    return cut(xml, ids, fromSec, toSec, out, status)
                } catch (e: Throwable) {
                    out.delete()
                    throw e
                }
            } finally {
                xml.delete()
            }
        } finally {
            connection.disconnect()
        }
    }

    /** Body to [xml], gunzipped when it starts with gzip's magic bytes. */
    private fun store(input: InputStream, xml: File) {
        input.use { raw ->
            val buffered = BufferedInputStream(raw)
            // mark and reset let the two magic bytes be looked at and then read again as part of
            // the body; when the first byte is not 0x1f the second is not read.
            buffered.mark(2)
            val gzip = buffered.read() == 0x1f && buffered.read() == 0x8b
            buffered.reset()
            val body = if (gzip) GZIPInputStream(buffered) else buffered
            val out = ListDownload.disk { FileOutputStream(xml) }
            try {
                val buf = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    val n = body.read(buf)
                    if (n < 0) break
                    total += n
                    // The limit counts unzipped bytes and is checked before the write, so the work
                    // file never holds more than MAX_BODY; a small gzip body can still exceed it.
                    if (total > MAX_BODY) throw TooLarge()
                    ListDownload.disk { out.write(buf, 0, n) }
                }
            } finally {
                ListDownload.disk { out.close() }
            }
        }
    }

    /** Parses [xml] and writes what is kept to [out]. */
    private fun cut(xml: File, ids: List<String>, from: Long, to: Long, out: File, status: Int): Result {
        val wanted = ids.toSet()
        val names = HashMap<String, String>()
        val got = HashSet<String>()
        var programmes = 0
        var truncated = false
        try {
            FileInputStream(xml).use { input ->
                val parser = Xml.newPullParser()
                // The encoding comes from the XML declaration.
                parser.setInput(input, null)
                // The root must be tv, or the fetch fails before anything is written to the
                // output.
                if (parser.nextTag() != XmlPullParser.START_TAG || parser.name != "tv") throw NotXmltv()
                val sink = Counted(FileOutputStream(out))
                JsonWriter(OutputStreamWriter(sink, Charsets.UTF_8)).use { w ->
                    w.beginObject().name("programmes").beginArray()
                    var event = parser.next()
                    while (event != XmlPullParser.END_DOCUMENT) {
                        // tv is at depth 1, so depth 2 is its direct children: channel elements
                        // carry their id in id, programmes in channel.
                        if (event == XmlPullParser.START_TAG && parser.depth == 2) {
                            // What is not asked for is passed over, children and all, by this loop.
                            val id = parser.getAttributeValue(null, if (parser.name == "channel") "id" else "channel")
                            if (id != null && id in wanted && parser.name == "channel") {
                                // Only the first display-name is kept; children reads up to the
                                // channel's end tag, so the main loop resumes after it.
                                children(parser) { if (it == "display-name" && id !in names) names[id] = parser.nextText() }
                            } else if (id != null && id in wanted && parser.name == "programme") {
                                // Programmes without a readable start and stop are left out.
                                val start = time(parser.getAttributeValue(null, "start"))
                                val stop = time(parser.getAttributeValue(null, "stop"))
                                // The window is half-open: with from 1000 and to 2000, a programme
                                // 900..1000 is left out, 1999..2100 kept and 2000..2100 left out.
                                if (start != null && stop != null && start < to && stop > from) {
                                    // Checked before a programme is written, so the last one may
                                    // carry the file past MAX_OUT. The break ends the whole parse,
                                    // so a channel whose element comes later is named by its id.
                                    if (sink.count >= MAX_OUT) {
                                        truncated = true
                                        break
                                    }
                                    var title: String? = null
                                    var desc: String? = null
                                    children(parser) {
                                        // Only the first title and desc count; a missing one is
                                        // written as null.
                                        if (it == "title" && title == null) title = parser.nextText()
                                        if (it == "desc" && desc == null) desc = parser.nextText()
                                    }
                                    w.beginObject().name("channel").value(id).name("start").value(start)
                                        .name("stop").value(stop).name("title").value(title).name("desc").value(desc)
                                        .endObject()
                                    programmes++
                                    got += id
                                }
                            }
                        }
                        event = parser.next()
                    }
                    w.endArray().name("channels").beginObject()
                    // Only asked channels with a kept programme are listed, by display-name or
                    // else by id.
                    for (c in wanted) if (c in got) w.name(c).value(names[c] ?: c)
                    w.endObject().endObject()
                }
            }
        } catch (e: XmlPullParserException) {
            throw NotXmltv()
        } catch (e: NotXmltv) {
            throw e
        } catch (e: IOException) {
            // Nothing here reads the network: the work file and the output are on disk.
            throw ListDownload.FileTrouble(e)
        }
        // The writer is closed by now, so out.length() is the final size.
        return Result(status, out, ids.count { it in got }, programmes, out.length(), truncated)
    }

    /** Hands [child] the name of each child element of the current one; what it does not read is passed over. */
    private inline fun children(parser: XmlPullParser, child: (String) -> Unit) {
        // Depth of the current start tag; its own end tag closes at this depth and its children
        // open one deeper.
        val depth = parser.depth
        while (true) {
            val event = parser.next()
            if (event == XmlPullParser.END_TAG && parser.depth == depth) return
            // Input that ends inside the element becomes a parser error, which cut turns into
            // NotXmltv.
            if (event == XmlPullParser.END_DOCUMENT) throw XmlPullParserException("unclosed element")
            if (event == XmlPullParser.START_TAG && parser.depth == depth + 1) child(parser.name)
        }
    }

    /** XMLTV time as epoch seconds; null when unreadable. */
    private fun time(s: String?): Long? {
        // A null or unmatched string, including one with anything after the offset, gives null.
        val v = TIME.matchEntire(s?.trim() ?: return null)?.groupValues ?: return null
        // Groups left out match empty and count as 0, so a time without seconds or offset reads 0
        // seconds, in UTC.
        fun n(i: Int) = v[i].ifEmpty { "0" }.toInt()
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        // clear drops the current time the Calendar starts with, so no field, milliseconds
        // included, comes from now.
        utc.clear()
        utc.set(n(1), n(2) - 1, n(3), n(4), n(5), n(6))
        // The offset is subtracted to reach UTC: +0130 is 5400 s, so a local 18:30 becomes 17:00
        // UTC; a - sign adds it instead.
        val offset = (n(8) * 3600L + n(9) * 60L) * (if (v[7] == "-") -1 else 1)
        return utc.timeInMillis / 1000 - offset
    }

    /** Counts the bytes that reach the output file. */
    private class Counted(out: OutputStream) : FilterOutputStream(out) {
        var count = 0L

        override fun write(b: Int) {
            out.write(b)
            count++
        }

        /**
         * Overridden because FilterOutputStream's own array write goes a byte at a time; this
         * passes the block on whole and counts it once.
         */
        override fun write(b: ByteArray, off: Int, len: Int) {
            out.write(b, off, len)
            count += len
        }
    }
}
