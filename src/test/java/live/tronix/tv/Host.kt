package live.tronix.tv

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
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
 */
@RunWith(RobolectricTestRunner::class)
class Host {
    private val app = TestApp()
    private var lastStarted: Intent? = null

    @Test
    fun run() {
        app.onPump = { report() }
        val steps = JSONArray(File(System.getProperty("steps")!!).readText())
        for (i in 0 until steps.length()) {
            val step = steps.getJSONObject(i)
            when {
                step.has("plugin") -> call(step)
                step.has("app") -> install(step.getString("app"), step.optString("label", step.getString("app")))
                step.has("result") -> answer(step.getJSONObject("result"))
                step.has("wait") -> app.pump(step.getLong("wait"))
                step.has("surface") -> surfaces(app.activity.window.decorView)
            }
        }
        app.pump(200)
    }

    /** Waits up to 30 s for the answer, or until the call hands over to another app for a result. */
    private fun call(step: JSONObject) {
        val name = step.getString("plugin") + "." + step.getString("method")
        val options = JSObject(step.optJSONObject("options")?.toString() ?: "{}")
        var done = false
        val before = lastStarted
        app.activity.call(step.getString("plugin"), step.getString("method"), options) { _, resolved, rejected ->
            print(JSONObject().put("call", name).put(if (resolved != null) "resolve" else "reject", resolved ?: rejected))
            done = true
        }
        app.pump(30_000) { done || lastStarted !== before }
    }

    /** An installed app that opens http(s) video. */
    private fun install(pkg: String, label: String) {
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val component = ComponentName(pkg, "$pkg.Player")
        val pm = shadowOf(app.activity.packageManager)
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

    /** The GPU's part, which Robolectric lacks: each TextureView on screen gets its picture surface. */
    private fun surfaces(v: View) {
        if (v is ViewGroup) for (i in 0 until v.childCount) surfaces(v.getChildAt(i))
        if (v is TextureView) v.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720)
    }

    /** The last activity started for a result answers. */
    private fun answer(result: JSONObject) {
        val data = Intent()
        result.optJSONObject("extras")?.let { extras ->
            for (key in extras.keys()) {
                when (val v = extras.get(key)) {
                    is Int -> data.putExtra(key, v)
                    is Long -> data.putExtra(key, v)
                    is Number -> data.putExtra(key, v.toDouble())
                    is Boolean -> data.putExtra(key, v)
                    else -> data.putExtra(key, v.toString())
                }
            }
        }
        shadowOf(app.activity).receiveResult(lastStarted, result.optInt("resultCode", 0), data)
        app.pump(500)
    }

    /** Prints the events and started activities since the last report. */
    private fun report() {
        while (app.events.isNotEmpty()) {
            val (event, data) = app.events.removeAt(0)
            print(JSONObject().put("event", event).put("data", data))
        }
        while (true) {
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

    private fun print(line: JSONObject) = synchronized(this) { println(line) }
}
