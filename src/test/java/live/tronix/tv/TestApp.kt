package live.tronix.tv

import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import com.getcapacitor.JSObject
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity started as Android starts it, with the web app's side of the bridge: calls by plugin and
 * method name, answers and events. Used by the tests and the host example under Robolectric.
 */
class TestApp {
    // WorkManager, which the built app's merged manifest starts; its work runs only when a test or the host says
    init { WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication()) }

    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val events = CopyOnWriteArrayList<Pair<String, JSObject>>()

    /** One answer: resolved data, or a rejection's {message, code}. */
    class Answer(val resolved: JSObject?, val rejected: JSObject?)

    init {
        activity.listeners.add { _, event, data -> events += event to data }
    }

    /** Makes the call and lets the app run until it answers (null when it does not within [timeoutMs]). */
    fun call(plugin: String, method: String, options: String = "{}", timeoutMs: Long = 30_000): Answer? {
        var answer: Answer? = null
        activity.call(plugin, method, JSObject(options)) { _, resolved, rejected -> answer = Answer(resolved, rejected) }
        pump(timeoutMs) { answer != null }
        return answer
    }

    /** Lets the main looper and its clock run with real time until [done] or [ms] pass. */
    fun pump(ms: Long, done: () -> Boolean = { false }) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            onPump()
        }
    }

    /** Heard after each slice of [pump]: the host reports what happened meanwhile. */
    var onPump: () -> Unit = {}
}
