/*
 * Starts MainActivity through Robolectric with a test WorkManager in place and stands in for the
 * web app. call sends a plugin call and pumps the main looper until its answer arrives, events
 * collects every event the activity emits, and installPlayer registers a fake video player app.
 * pump is the clock that every wait goes through, and onPump lets the host look in after each
 * slice.
 */
package live.tronix.tv

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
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

    /**
     * This initializer runs after the first init block, so WorkManager is already set up when
     * setup drives the activity's lifecycle.
     */
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * A CopyOnWriteArrayList lets the listener add events while a test reads them or the host
     * drains them.
     */
    val events = CopyOnWriteArrayList<Pair<String, JSObject>>()

    /** One call's answer, once it comes: resolved data, or a rejection's {message, code}. */
    class Answer(@Volatile var resolved: JSObject? = null, @Volatile var rejected: JSObject? = null)

    init {
        activity.listeners.add { _, event, data -> events += event to data }
    }

    /** Makes the call and lets the app run until it answers or [timeoutMs] pass; a later answer still fills it. */
    fun call(plugin: String, method: String, options: String = "{}", timeoutMs: Long = 30_000): Answer {
        val answer = Answer()
        activity.call(plugin, method, JSObject(options)) { _, resolved, rejected ->
            answer.rejected = rejected
            answer.resolved = resolved
        }
        // On timeout the answer returns with both fields null, and a late callback can still fill
        // it afterwards.
        pump(timeoutMs) { answer.resolved != null || answer.rejected != null }
        return answer
    }

    /** An installed app whose activity opens http(s) video. */
    fun installPlayer(pkg: String, label: String) {
        // nonLocalizedLabel gives the package a label without needing resources.
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val component = ComponentName(pkg, "$pkg.Player")
        val pm = shadowOf(activity.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        pm.addOrUpdateActivity(ActivityInfo().apply {
            packageName = pkg; name = component.className; applicationInfo = info; exported = true
        })
        for (scheme in listOf("http", "https")) {
            pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme(scheme)
                addDataType("video/*")
            })
        }
    }

    /** Lets the main looper and its clock run with real time until [done] or [ms] pass. */
    fun pump(ms: Long, done: () -> Boolean = { false }) {
        // The deadline is wall-clock time. Each slice sleeps 10 ms of real time and advances the
        // looper's clock by 10 ms, so pump(200) runs about 20 slices. done is checked before each
        // slice, so a condition that is already true returns at once.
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
