/*
 * Runs the alert poll worker against a Python stub server that serves the rows written to a temp
 * file. It checks which notifications are shown and which poll work is queued next. serve rewrites
 * that file with active rows created some hours ago. work runs the pending work and returns the
 * tronix-tagged work left enqueued, and shown lists the tags of active notifications. The tests
 * show the poll alternating between an a and a b work name on each run, stopping only when alerts
 * are disabled.
 */
package live.tronix.tv.notify

import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import java.io.File
import java.time.Instant
import live.tronix.tv.TestApp
import live.tronix.tv.runWork
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlertPollWorkerTest {
    private val rows = File.createTempFile("rows", ".json").apply { deleteOnExit() }
    /**
     * The stub gets the rows file and port 0, and its first line of output is read as the port it
     * bound.
     */
    private val server = ProcessBuilder("python3", "stubs/supabase/server.py", rows.path, "0").start()
    private val url = "http://127.0.0.1:" + server.inputStream.bufferedReader().readLine()
    private val app = TestApp()
    private val nm = app.activity.getSystemService(NotificationManager::class.java)!!

    @After
    fun stop() = server.destroy()

    private fun serve(vararg hoursAgo: Pair<String, Long>) = rows.writeText(JSONArray(hoursAgo.map { (id, h) ->
        JSONObject().put("id", id).put("active", true).put("created_at", Instant.now().minusSeconds(h * 3600).toString())
    }).toString())

    private fun shown() = nm.activeNotifications.map { it.tag }.sorted()

    private fun work(): List<String> {
        runWork(app.activity)
        val query = WorkQuery.fromStates(WorkInfo.State.ENQUEUED)
        return WorkManager.getInstance(app.activity).getWorkInfos(query).get().flatMap { it.tags }.filter { it.startsWith("tronix") }
    }

    @Test
    fun postsFreshOnceCancelsGoneAndChainsAB() {
        // Rows 1 and 23 hours old are posted and the 25-hour one is not, so the freshness cutoff
        // lies between those ages.
        serve("fresh" to 1, "stay" to 23, "old" to 25)
        app.call("TronixAlerts", "configure", """{"supabaseUrl":"$url","supabaseKey":"k"}""")
        assertEquals(listOf("tronix-alert-poll-b"), work())
        assertEquals(listOf("fresh", "stay"), shown())
        nm.cancel("fresh", 1)   // the user dismisses it
        // fresh was dismissed and is not posted again, so each alert id is posted only once.
        assertEquals(listOf("tronix-alert-poll-a"), work())
        assertEquals(listOf("stay"), shown())
        // Serving only fresh drops stay, whose notification is cancelled, and fresh stays unposted
        // because it was already seen.
        serve("fresh" to 1)
        assertEquals(listOf("tronix-alert-poll-b"), work())
        assertEquals(listOf<String>(), shown())
    }

    @Test
    fun errorsAndMissingUrlContinueTurnedOffEnds() {
        // A failing server path and then an empty url both still queue the next poll; only enabled
        // false ends the chain.
        app.call("TronixAlerts", "configure", """{"supabaseUrl":"$url/down","supabaseKey":"k"}""")
        assertEquals(listOf("tronix-alert-poll-b"), work())
        AlertStore(app.activity).supabaseUrl = ""
        assertEquals(listOf("tronix-alert-poll-a"), work())
        app.call("TronixAlerts", "configure", """{"enabled":false}""")
        assertEquals(listOf<String>(), work())
    }
}
