// Stand-in for libmpv's Java wrapper dev.jdtech.mpv.MPVLib (a native player and renderer; not served as a
// library here). It keeps options and properties, answers `loadfile` by reading the given URL over HTTP on a
// thread of its own and reports mpv's events and observed properties: START_FILE, FILE_LOADED and
// PLAYBACK_RESTART once the answer is in, eof-reached at the body's end, idle-active when the read fails.
// It decodes and draws nothing.
package dev.jdtech.mpv

import android.content.Context
import android.view.Surface
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

object MPVLib {
    interface EventObserver {
        fun eventProperty(property: String)
        fun eventProperty(property: String, value: Long)
        fun eventProperty(property: String, value: Boolean)
        fun eventProperty(property: String, value: String)
        fun eventProperty(property: String, value: Double)
        fun event(eventId: Int)
    }

    fun interface LogObserver {
        fun logMessage(prefix: String, level: Int, text: String)
    }

    /** mpv's event ids (client.h). */
    object mpvEventId {
        const val MPV_EVENT_START_FILE = 6
        const val MPV_EVENT_END_FILE = 7
        const val MPV_EVENT_FILE_LOADED = 8
        const val MPV_EVENT_VIDEO_RECONFIG = 17
        const val MPV_EVENT_SEEK = 20
        const val MPV_EVENT_PLAYBACK_RESTART = 21
    }

    // Properties in mpv's string form ("yes"/"no" for flags); observed names with their format.
    private val props = ConcurrentHashMap<String, String>()
    private val observed = ConcurrentHashMap<String, Int>()
    private val observers = CopyOnWriteArrayList<EventObserver>()
    private val logObservers = CopyOnWriteArrayList<LogObserver>()
    // Each loadfile and stop starts a new generation; a read of an older one reports nothing.
    private val generation = AtomicInteger()

    fun create(appctx: Context) {
        props.clear()
        observed.clear()
        props["idle-active"] = "yes"
    }

    /**
     * Does nothing here, while libmpv's init starts the player core.
     */
    fun init() {}

    fun destroy() {
        generation.incrementAndGet()
        observers.clear()
        logObservers.clear()
        observed.clear()
        props.clear()
    }

    fun attachSurface(surface: Surface) {}
    fun detachSurface() {}

    /**
     * Accepts any name and always returns 0, where libmpv returns a negative error code for an
     * unknown option.
     */
    fun setOptionString(name: String, value: String): Int {
        props[name] = value
        return 0
    }

    fun setPropertyString(property: String, value: String) = set(property, value)
    fun setPropertyBoolean(property: String, value: Boolean) = set(property, if (value) "yes" else "no")
    fun setPropertyDouble(property: String, value: Double) = set(property, value.toString())

    fun getPropertyString(property: String): String? = props[property]
    fun getPropertyDouble(property: String): Double? = props[property]?.toDoubleOrNull()
    fun getPropertyInt(property: String): Int? =
        props[property]?.let { it.toIntOrNull() ?: it.toDoubleOrNull()?.toInt() }
    fun getPropertyBoolean(property: String): Boolean? = when (props[property]) {
        "yes" -> true
        "no" -> false
        else -> null
    }

    fun observeProperty(property: String, format: Int) {
        observed[property] = format
    }

    fun addObserver(o: EventObserver) { observers.add(o) }
    fun removeObserver(o: EventObserver) { observers.remove(o) }
    fun addLogObserver(o: LogObserver) { logObservers.add(o) }
    fun removeLogObserver(o: LogObserver) { logObservers.remove(o) }

    fun command(cmd: Array<String>) {
        // Only loadfile, stop and seek do anything here and other commands are ignored, while
        // libmpv runs every command.
        when (cmd.getOrNull(0)) {
            "loadfile" -> load(cmd[1], cmd.getOrNull(4).orEmpty())
            "stop" -> {
                generation.incrementAndGet()
                set("idle-active", "yes")
            }
            "seek" -> {
                // Stores the argument as the new position in every seek mode, where mpv's default
                // seek is relative.
                props["time-pos"] = cmd[1]
                set("eof-reached", "no")
                event(mpvEventId.MPV_EVENT_SEEK)
                event(mpvEventId.MPV_EVENT_PLAYBACK_RESTART)
            }
        }
    }

    /** loadfile: the per-file options (`k=v,k=v`) become properties; the URL is read on a thread. */
    private fun load(url: String, options: String) {
        val gen = generation.incrementAndGet()
        for (o in options.split(',')) {
            val eq = o.indexOf('=')
            if (eq > 0) props[o.substring(0, eq)] = o.substring(eq + 1)
        }
        props.remove("vid")
        set("eof-reached", "no")
        set("idle-active", "no")
        Thread({ read(url, gen) }, "mpv-stand-in").apply { isDaemon = true }.start()
    }

    private fun read(url: String, gen: Int) {
        fun current() = gen == generation.get()
        if (current()) event(mpvEventId.MPV_EVENT_START_FILE)
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            try {
                if (c.responseCode !in 200..299) throw java.io.IOException("HTTP ${c.responseCode}")
                if (!current()) return
                // Video is assumed unless the Content-Type is audio, rather than found by probing
                // streams as libmpv does.
                if (c.contentType?.startsWith("audio/") != true) props["vid"] = "1"
                props["time-pos"] = props["start"] ?: "0"
                event(mpvEventId.MPV_EVENT_FILE_LOADED)
                event(mpvEventId.MPV_EVENT_PLAYBACK_RESTART)
                val buf = ByteArray(16 * 1024)
                c.inputStream.use { input -> while (input.read(buf) >= 0) if (!current()) return }
                // End of file comes as soon as the body has been read, and time-pos never advances
                // with playback here.
                if (current()) set("eof-reached", "yes")
            } finally {
                c.disconnect()
            }
        } catch (_: Exception) {
            if (current()) {
                event(mpvEventId.MPV_EVENT_END_FILE)
                set("idle-active", "yes")
            }
        }
    }

    private fun event(id: Int) {
        for (o in observers) o.event(id)
    }

    /** Sets a property and tells the observers when it is observed and changed. */
    private fun set(property: String, value: String) {
        val old = props.put(property, value)
        val format = observed[property] ?: return
        if (old == value) return
        for (o in observers) when (format) {
            MPV_FORMAT_NONE -> o.eventProperty(property)
            MPV_FORMAT_STRING -> o.eventProperty(property, value)
            MPV_FORMAT_FLAG -> o.eventProperty(property, value == "yes")
            MPV_FORMAT_INT64 -> o.eventProperty(property, value.toDoubleOrNull()?.toLong() ?: 0L)
            MPV_FORMAT_DOUBLE -> o.eventProperty(property, value.toDoubleOrNull() ?: 0.0)
        }
    }

    private const val MPV_FORMAT_NONE = 0
    private const val MPV_FORMAT_STRING = 1
    private const val MPV_FORMAT_FLAG = 3
    private const val MPV_FORMAT_INT64 = 4
    private const val MPV_FORMAT_DOUBLE = 5
}
