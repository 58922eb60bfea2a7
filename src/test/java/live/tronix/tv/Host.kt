/*
 * Drives MainActivity under Robolectric from a JSON list of steps, playing both the web app and
 * the device around it. run dispatches each step by its key to a call, an app install, an activity
 * result, a wait, a WorkManager run or a surface hand-out. TestApp.pump calls report after every
 * slice, so events, notification changes and started activities print as they happen. lastStarted
 * and lastPath carry state from step to step. A result step answers the last started activity, and
 * "$path" in later options becomes the last path an answer gave.
 */
package live.tronix.tv

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.getcapacitor.JSObject
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The host example: does the web app's part (calls) and the device's part (installed apps, activity
 * results) for MainActivity, running the steps of the JSON file named by -Dsteps and printing one JSON
 * line per answer, event and started activity. Left out of the default test run:
 * mvn -q test -Dtest=Host -Dsteps=FILE
 * It also runs the enqueued WorkManager work ({"work":true}) and prints each notification posted or cancelled.
 */
@RunWith(RobolectricTestRunner::class)
class Host {
    /**
     * One activity serves the whole run, and every step acts on it.
     */
    private val app = TestApp()
    private var lastStarted: Intent? = null
    /**
     * These are the notifications seen at the last report, keyed by tag or else by id, so that
     * report prints only what appeared or vanished since then.
     */
    private var notifications = mapOf<String, Notification>()
    private var lastPath = ""

    @Test
    fun run() {
        // The hook is set before any step, so every pump slice reports, including those inside
        // calls and waits.
        app.onPump = { report() }
        // -Dsteps must name a readable file, and the !! stops the run at once when the property is
        // missing.
        val steps = JSONArray(File(System.getProperty("steps")!!).readText())
        for (i in 0 until steps.length()) {
            val step = steps.getJSONObject(i)
            // A step with none of these keys is skipped, and a step with several keys takes the
            // first match in this order.
            when {
                step.has("plugin") -> call(step)
                step.has("app") -> app.installPlayer(step.getString("app"), step.optString("label", step.getString("app")))
                step.has("result") -> answer(step.getJSONObject("result"))
                step.has("wait") -> app.pump(step.getLong("wait"))
                step.has("work") -> { runWork(app.activity); app.pump(200) }
                step.has("surface") -> surfaces(app.activity.window.decorView)
            }
        }
        // A last pump lets late answers, events and notifications print before the test ends.
        app.pump(200)
    }

    /** Waits up to 30 s for the answer, or until the call hands over to another app for a result. */
    private fun call(step: JSONObject) {
        val name = step.getString("plugin") + "." + step.getString("method")
        // "$path" stands for the path of the last answer that gave one, as the web app hands it back.
        val options = JSObject((step.optJSONObject("options")?.toString() ?: "{}").replace("\"\$path\"", JSONObject.quote(lastPath)))
        var done = false
        // report replaces lastStarted with each newly started intent, so comparing this reference
        // below ends the wait when the call hands off to an activity instead of answering.
        val before = lastStarted
        app.activity.call(step.getString("plugin"), step.getString("method"), options) { _, resolved, rejected ->
            print(JSONObject().put("call", name).put(if (resolved != null) "resolve" else "reject", resolved ?: rejected))
            // An answer with an empty or missing path leaves lastPath as it was.
            resolved?.optString("path")?.takeIf { it.isNotEmpty() }?.let { lastPath = it }
            done = true
        }
        app.pump(30_000) { done || lastStarted !== before }
    }

    /** The GPU's part, which Robolectric lacks: each TextureView on screen gets its picture surface. */
    private fun surfaces(v: View) {
        if (v is ViewGroup) for (i in 0 until v.childCount) surfaces(v.getChildAt(i))
        // Only a TextureView with a listener set gets a surface, always a SurfaceTexture(0) sized
        // 1280x720.
        if (v is TextureView) v.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720)
    }

    /** The last activity started for a result answers. */
    private fun answer(result: JSONObject) {
        val data = Intent()
        result.optJSONObject("extras")?.let { extras ->
            for (key in extras.keys()) {
                // JSON numbers come back as Integer, Long or another Number such as Double, and
                // the last of these go in as doubles. Nested objects, arrays and anything else go
                // in as their text.
                when (val v = extras.get(key)) {
                    is Int -> data.putExtra(key, v)
                    is Long -> data.putExtra(key, v)
                    is Number -> data.putExtra(key, v.toDouble())
                    is Boolean -> data.putExtra(key, v)
                    else -> data.putExtra(key, v.toString())
                }
            }
        }
        // resultCode defaults to 0, which is Activity.RESULT_CANCELED.
        shadowOf(app.activity).receiveResult(lastStarted, result.optInt("resultCode", 0), data)
        app.pump(500)
    }

    /** Prints the events, notifications and started activities since the last report. */
    private fun report() {
        val nm = app.activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val now = nm.activeNotifications.associate { (it.tag ?: it.id.toString()) to it.notification }
        // Subtracting the previous keys leaves only the ids newly posted, so a notification
        // re-posted under the same id prints nothing again.
        for ((id, n) in now - notifications.keys) {
            val text = { key: String -> n.extras.getCharSequence(key)?.toString() }
            print(JSONObject().put("notification", JSONObject().put("id", id)
                .put("title", text(Notification.EXTRA_TITLE)).put("text", text(Notification.EXTRA_TEXT))))
        }
        // An id present at the last report but gone now counts as cancelled.
        for (id in notifications.keys - now.keys) print(JSONObject().put("cancelled", id))
        notifications = now
        // Events are taken from the front, so each one prints once and in the order it came.
        while (app.events.isNotEmpty()) {
            val (event, data) = app.events.removeAt(0)
            print(JSONObject().put("event", event).put("data", data))
        }
        while (true) {
            // Each started intent comes off Robolectric's queue once, and the last one seen
            // becomes the target of the next result step.
            val intent = shadowOf(app.activity.application).nextStartedActivity ?: return
            lastStarted = intent
            val started = JSONObject().put("action", intent.action).put("data", intent.dataString)
                .put("package", intent.`package` ?: intent.component?.packageName)
            intent.extras?.let { started.put("extras", json(it)) }
            print(JSONObject().put("started", started))
        }
    }

    private fun json(extras: Bundle): JSONObject {
        val out = JSONObject()
        @Suppress("DEPRECATION")
        for (key in extras.keySet()) out.put(key, JSONObject.wrap(extras.get(key)))
        return out
    }

    /**
     * Printing under one lock on the Host keeps whole lines from interleaving when callbacks print
     * from different threads.
     */
    private fun print(line: JSONObject) = synchronized(this) { println(line) }
}

/**
 * Runs the WorkManager work enqueued now as if its delay had passed and a network were up (not the work it
 * enqueues); one that an earlier work replaced meanwhile is passed over.
 */
fun runWork(context: Context) {
    // This needs the test WorkManager that TestApp initializes, and the !! fails without it.
    val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
    val works = WorkManager.getInstance(context)
    for (work in works.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
        // Each state is re-read by id because running an earlier work in this loop can replace or
        // cancel a later one in the list.
        if (works.getWorkInfoById(work.id).get()?.state != WorkInfo.State.ENQUEUED) continue
        // Marking both the delay and the constraints as met lets the work run now. Work enqueued
        // while this loop runs is not in the list fetched above.
        driver.setInitialDelayMet(work.id)
        driver.setAllConstraintsMet(work.id)
    }
}
