package live.tronix.tv.lists

import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.io.RandomAccessFile
import java.net.MalformedURLException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipException

/**
 * Downloads list payloads and XMLTV guide payloads straight to disk
 * (see ListDownload / XmltvGuide). The webview receives a file path to read/parse,
 * never the raw text.
 *
 * Every promise resolves or rejects. All network and file work runs on our own
 * executor, off the plugin thread. Guide failures are classified to a closed code
 * with one fixed message per code.
 */
@CapacitorPlugin(name = "TronixLists")
class TronixListsPlugin : Plugin() {

    private val tag = "Tronix-Lists"
    private val pool: ExecutorService = Executors.newCachedThreadPool()
    private fun dir(): File = File(context.cacheDir, DIR)

    // Uncompressed XMLTV work files, kept apart from the list cache.
    private fun guideWork(): File = File(context.cacheDir, GUIDE_WORK_DIR)

    override fun load() {
        super.load()
        val now = System.currentTimeMillis()
        quietly("sweep") {
            // At load, anything older than one second is a leftover from an earlier run, and
            // nothing of this run can be in flight yet.
            dir().listFiles()?.forEach { if (it.lastModified() < now - 1_000L) drop(it) }
        }
        // Guide work files are swept separately and deleted without overwriting.
        quietly("sweep") {
            // These files are deleted without the truncation that drop applies.
            guideWork().listFiles()?.forEach { if (it.lastModified() < now - 1_000L) it.delete() }
        }
    }

    override fun handleOnDestroy() {
        super.handleOnDestroy()
        // Cancel in-flight downloads rather than waiting on them.
        pool.shutdownNow()
    }

    @PluginMethod
    fun fetch(call: PluginCall) {
        val url = call.getString("url")
        if (url.isNullOrBlank()) { call.reject("url required"); return }
        // Out-of-range values are clamped rather than rejected: 500 becomes 1000, and 200000
        // becomes 120000.
        val connect = (call.getInt("connectTimeout") ?: 15_000).coerceIn(1_000, 120_000)
        val read = (call.getInt("readTimeout") ?: 20_000).coerceIn(1_000, 300_000)

        val keep = call.getArray("keep")?.let { arr ->
            val out = mutableListOf<String>()
            var i = 0
            while (i < arr.length()) { arr.optString(i, "").takeIf { it.isNotEmpty() }?.let(out::add); i++ }
            // Duplicates collapse. An array with no non-empty entries counts as no filter (null).
            out.toSet().ifEmpty { null }
        }
        // Requested cap; 0 when absent or not positive.
        val maxBytes = (call.data.opt("maxBytes") as? Number)?.toLong()?.takeIf { it > 0 } ?: 0L

        try {
            pool.execute { run(call, url, connect, read, keep, maxBytes) }
        } catch (_: Exception) {
            call.reject("lists unavailable", "UNAVAILABLE")  // executor shut down (app teardown)
        }
    }

    private fun run(
        call: PluginCall,
        url: String,
        connect: Int,
        read: Int,
        keep: Set<String>?,
        maxBytes: Long,
    ) {
        // Sweep stale list files before downloading.
        quietly("sweep") {
            val now = System.currentTimeMillis()
            dir().listFiles()?.forEach { if (it.lastModified() < now - STALE_MS) drop(it) }
        }

        val out = JSObject()
        try {
            // Timed (no URL, no credentials) so large list downloads are diagnosable.
            val started = System.currentTimeMillis()
            val r = ListDownload.fetch(url, connect, read, keep, dir(), maxBytes)
            // Logged only for results with a file over BIG_BYTES.
            if (r.file != null && r.bytes > BIG_BYTES) {
                Log.i(tag, "list ${r.bytes / 1024} KB, ${r.items} items, ${System.currentTimeMillis() - started} ms")
            }
            out.put("status", r.status)
            out.put("bytes", r.bytes)
            out.put("items", r.items)
            r.file?.let { out.put("path", it.absolutePath) }
        } catch (e: Throwable) {
            // Always give the webview a real verdict, whatever the error.
            val internal = e.javaClass.simpleName
            // The rejection message is the exception's simple class name. Only the two known
            // failures get a fixed code.
            val code = when (e) {
                is ListDownload.FileTrouble -> "FILE"
                is ListDownload.TooLarge -> "too_large"
                else -> internal
            }
            // The reject is wrapped so that a failure inside it cannot escape the pool thread.
            quietly("reject") { call.reject(internal, code) }
            return
        }
        quietly("resolve") { call.resolve(out) }
    }

    @PluginMethod
    fun fetchGuide(call: PluginCall) {
        val url = call.getString("url")
        val ids = call.getArray("channelIds")?.let { arr ->
            val out = mutableListOf<String>()
            var i = 0
            // Blank ids are dropped, but duplicates are kept.
            while (i < arr.length()) { arr.optString(i, "").takeIf { it.isNotBlank() }?.let(out::add); i++ }
            out
        } ?: emptyList()
        val from = seconds(call, "fromSec")
        val to = seconds(call, "toSec")
        // Rejected unless the URL is http or https, at least one non-blank id is given, and toSec
        // is strictly greater than fromSec.
        if (url.isNullOrBlank() || !(url.startsWith("http://", ignoreCase = true) ||
                url.startsWith("https://", ignoreCase = true)) || ids.isEmpty() ||
            from == null || to == null || to <= from
        ) {
            call.reject("url (http/https), channelIds and fromSec < toSec required", "invalid")
            return
        }
        val connect = (call.getInt("connectTimeout") ?: 15_000).coerceIn(1_000, 120_000)
        val read = (call.getInt("readTimeout") ?: 30_000).coerceIn(1_000, 300_000)
        try {
            pool.execute { runGuide(call, url, ids, from, to, connect, read) }
        } catch (_: Exception) {
            call.reject("lists unavailable", "UNAVAILABLE")  // executor shut down (app teardown)
        }
    }

    private fun runGuide(
        call: PluginCall,
        url: String,
        ids: List<String>,
        from: Long,
        to: Long,
        connect: Int,
        read: Int,
    ) {
        // Same stale sweep as the list flow, over the list cache only.
        quietly("sweep") {
            val now = System.currentTimeMillis()
            dir().listFiles()?.forEach { if (it.lastModified() < now - STALE_MS) drop(it) }
        }
        val out = JSObject()
        try {
            val started = System.currentTimeMillis()
            val r = XmltvGuide.fetch(url, ids, from, to, connect, read, dir(), guideWork())
            Log.i(
                tag,
                "guide ${r.programmes} programmes, ${r.channels}/${ids.size} channels, " +
                    "${r.bytes / 1024} KB${if (r.truncated) " (cut to fit)" else ""}, " +
                    "${System.currentTimeMillis() - started} ms",
            )
            out.put("status", r.status)
            out.put("path", r.file.absolutePath)
            out.put("channels", r.channels)
            out.put("programmes", r.programmes)
            out.put("bytes", r.bytes)
            out.put("truncated", r.truncated)
        } catch (e: Throwable) {
            // Closed-set code with a fixed message; url, credentials and
            // provider text never leave.
            val code = guideCode(e)
            // The http_<status> codes have no entry in the map, so their message is built from the
            // status alone. Any other unmapped code, such as "error", gets "guide failed".
            val message = GUIDE_MESSAGES[code]
                ?: (if (e is XmltvGuide.HttpStatus) "guide server answered HTTP ${e.status}" else "guide failed")
            quietly("reject") { call.reject(message, code) }
            return
        }
        quietly("resolve") { call.resolve(out) }
    }

    private fun seconds(call: PluginCall, name: String): Long? {
        // A missing or non-numeric value gives null, so the call is rejected as invalid. NaN and
        // infinity are refused because toLong would quietly turn them into 0 or Long.MAX_VALUE.
        // Fractions are truncated, so 1.7 becomes 1.
        val n = (call.data.opt(name) as? Number) ?: return null
        val v = n.toDouble()
        if (v.isNaN() || v.isInfinite()) return null
        return n.toLong()
    }

    /**
     * Order matters because ZipException, InterruptedIOException and MalformedURLException are all
     * IOExceptions. Placed after the IOException branch, they would be reported as "network".
     */
    private fun guideCode(t: Throwable): String = when (t) {
        is XmltvGuide.HttpStatus -> "http_${t.status}"
        is XmltvGuide.NotXmltv -> "not_xmltv"
        is ZipException -> "not_xmltv"
        is XmltvGuide.TooLarge, is OutOfMemoryError -> "too_large"
        is ListDownload.FileTrouble -> "file"
        is InterruptedIOException -> "timeout"
        is MalformedURLException, is IllegalArgumentException -> "invalid"
        is IOException -> "network"
        else -> "error"
    }

    @PluginMethod
    fun release(call: PluginCall) {
        val path = call.getString("path")
        if (!path.isNullOrBlank()) {
            try {
                val f = File(path)
                // Only a file whose direct parent is the list cache is deleted. canonicalPath
                // resolves ".." and links, so paths outside that folder are ignored, and so are
                // guide work files. The call resolves either way.
                if (f.parentFile?.canonicalPath == dir().canonicalPath) drop(f)
            } catch (_: Exception) {
            }
        }
        call.resolve()
    }

    private fun drop(f: File) {
        try {
            // The file is truncated before it is deleted. If that fails, the delete is still
            // attempted.
            RandomAccessFile(f, "rw").use { it.setLength(0) }  // best-effort wipe before free
        } catch (_: Exception) {
        }
        f.delete()
    }

    private inline fun quietly(what: String, block: () -> Unit) {
        // Only the exception class is logged, never its message.
        try { block() } catch (e: Throwable) { Log.w(tag, "$what failed (${e.javaClass.simpleName})") }
    }

    private companion object {
        const val DIR = "xtream-lists"
        const val GUIDE_WORK_DIR = "xmltv-work"
        /**
         * 10 minutes, that is 600000 ms.
         */
        const val STALE_MS = 10 * 60 * 1000L
        /**
         * 1 MiB, that is 1048576 bytes.
         */
        const val BIG_BYTES = 1024 * 1024L  // only log medium+ lists
        // One fixed, calm message per guide failure code, sent instead of the
        // Java/provider text.
        val GUIDE_MESSAGES = mapOf(
            "not_xmltv" to "not an XMLTV guide",
            "too_large" to "guide too large",
            "file" to "guide could not be stored",
            "timeout" to "guide server timed out",
            "invalid" to "guide address not usable",
            "network" to "guide server unreachable",
        )
    }
}
