package live.tronix.tv.notify

import android.content.Context
import android.util.Log
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Polls Supabase for active broadcasts and posts each new, fresh one as a notification.
 *
 * ### Freshness bounding
 *
 * Every run filters the full ACTIVE set down to the broadcasts that may show here, then posts the
 * newest [FRESH_LIMIT] of those announced within the last `FRESH_WINDOW_MS` (24 hours).
 *
 * Active set is capped at [ACTIVE_LIMIT] (runaway guard).
 *
 * ### Reconciliation
 *
 * Ids in the shown and dismissed sets that are no longer in the live set are pruned, and their
 * notifications are cancelled.
 *
 * ### Tag continuity
 *
 * doWork() reads the OneTimeWorkRequest tag it ran under ("tronix-alert-poll-a"/"-b") and hands it
 * to the scheduler to enqueue the next leg.
 */
class AlertPollWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    /**
     * Checks "-a" before "-b", so a request carrying both tags continues as "-a"; null means
     * neither tag is present.
     */
    private val ranAs: String?
        get() = when {
            tags.contains("tronix-alert-poll-a") -> "tronix-alert-poll-a"
            tags.contains("tronix-alert-poll-b") -> "tronix-alert-poll-b"
            else -> null
        }

    override fun doWork(): Result {
        val store = AlertStore(applicationContext)
        // Returns without continueChain(), so turning alerts off ends the polling chain instead of
        // rescheduling it.
        if (!store.enabled) return Result.success()   // alerts turned off — never fetch or show

        val url = store.supabaseUrl
        val key = store.supabaseKey
        if (url.isNullOrBlank() || key.isNullOrBlank()) {
            continueChain()
            return Result.success()   // nothing to poll — do NOT retry-loop
        }

        val rows: List<AlertRow> = try {
            fetchActive(url, key)
        } catch (e: Exception) {
            Log.w(TAG, "Alert poll failed: ${e.message}")
            continueChain()
            return Result.success()   // never let a network error kill the chain
        }

        val nowMs = System.currentTimeMillis()
        // The store filter only applies on the store flavor; see AlertRules for the display rules.
        val excludeRe = if (AlertRules.isStoreFlavor("play")) {
            AlertRules.compileFilter(store.storeFilter)
        } else null
        val active = rows.filter { AlertRules.shows(it, "play", excludeRe, nowMs) }
        // Reconciliation is against the LIVE set, before any "fresh by time" filter is applied —
        // an alert that existed but aged past the 24-h window must still get its notification
        // cancelled the moment the operator deletes it; only the POST is time-gated, never the cancel.
        val liveIds = active.map { it.id }.toSet()

        // Keeps rows announced at or after nowMs - 86,400,000. One announced 23 hours ago
        // qualifies, one 25 hours ago does not, and a row with no announcedAt is dropped.
        val fresh = active
            .filter { row -> AlertRules.announcedAt(row)?.takeIf { it >= nowMs - FRESH_WINDOW_MS } != null }
            .sortedByDescending { AlertRules.announcedAt(it) }
            .take(FRESH_LIMIT)

        reconcile(
            store = store,
            fresh = fresh.map { row -> Alert(row.id, row.title.ifBlank { "Tronix" }, row.message, row.severity) },
            liveIds = liveIds,
        )

        continueChain()
        return Result.success()
    }

    private fun continueChain() {
        // Hand the tag we ran under to the scheduler; without a tag, restart the chain via start().
        val ranAs = ranAs
        if (ranAs != null) AlertPollScheduler.scheduleNext(applicationContext, ranAs) else AlertPollScheduler.start(applicationContext)
    }

    /**
     * Shows the [fresh] to-show set, CANCELS (removes) any notification whose alert is gone from the
     * server and posts ones that are live but not yet displayed or dismissed.
     *
     * The ids NEVER leave [AlertStore.shown] — the set is intersected with [liveIds], so once id X
     * is displayed only the SERVER deletion forgets it. That is what makes the user's swipe-dismiss
     * hold (a later poll never re-shows X) while an admin's delete/expire actually REMOVES the
     * notification we already posted (it is in `shown`, so the next run cancels it).
     */
    private fun reconcile(store: AlertStore, fresh: List<Alert>, liveIds: Set<String>?) {
        // A null liveIds skips cancellation and pruning entirely; only posting runs.
        if (liveIds != null) {
            // A delete/expire pulled a broadcast from the feed — take its notification down too.
            for (gone in store.shown.minus(liveIds)) {
                AlertNotifier.cancel(applicationContext, gone)
            }
            // Drop DOWN to the surviving set only — never weed out a still-live id (the swipe rule).
            store.shown = store.shown intersect liveIds   // also drop deleted ids from shown/dismissed
            store.dismissed = store.dismissed intersect liveIds
        }

        val dismissed = store.dismissed
        val shown = store.shown.toMutableSet()
        for (a in fresh) {
            // Skipping dismissed ids is what keeps a swiped notification from coming back while
            // its broadcast stays live.
            if (a.id in shown || a.id in dismissed) continue
            // The id is recorded only when post() reports success, so a failed post is tried again
            // on the next run.
            if (AlertNotifier.post(applicationContext, a)) shown.add(a.id)
        }
        store.shown = shown
    }

    private fun fetchActive(url: String, key: String): List<AlertRow> {
        // Stripping trailing slashes prevents a "//rest" path when the stored URL ends in "/".
        val base = url.trimEnd('/')
        // Only the newest ACTIVE_LIMIT active rows are read. An older active row falls outside
        // liveIds, so any notification for it is cancelled and its id pruned.
        val endpoint = "$base/rest/v1/app_alerts?select=*&active=eq.true&order=created_at.desc&limit=$ACTIVE_LIMIT"

        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Supabase expects the key both as the apikey header and as the bearer token.
            setRequestProperty("apikey", key)
            setRequestProperty("Authorization", "Bearer $key")
            setRequestProperty("Accept", "application/json")
            connectTimeout = 15000
            readTimeout = 15000
        }

        try {
            // A non-2xx status throws here, and doWork() catches it and still continues the chain.
            if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val arr = JSONArray(body)
            val out = ArrayList<AlertRow>(arr.length())
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(
                    AlertRow(
                        id = o.optString("id"),
                        title = o.optString("title", "Tronix"),
                        message = o.optString("message"),
                        severity = o.optString("severity", "info"),
                        appMatch = o.optString("app_match"),
                        source = o.optString("source"),
                        audience = o.textOrNull("audience"),
                        createdAt = o.textOrNull("created_at"),
                        startsAt = o.textOrNull("starts_at"),
                        expiresAt = o.textOrNull("ends_at"),
                    )
                )
            }
            return out
        } finally {
            // Runs on every exit path, including a throw from the status check or JSON parsing.
            conn.disconnect()
        }
    }

    // A column may be SQL NULL (JSONObject.NULL) when unset; treat that as absent so the rule resolves it.
    private fun JSONObject.textOrNull(name: String): String? =
        if (!has(name) || isNull(name)) null else optString(name).ifBlank { null }

    private companion object {
        const val TAG = "Tronix-Alerts"
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        const val FRESH_WINDOW_MS = 24L * 60L * 60L * 1000L
        // Newest fresh broadcasts posted per run.
        const val FRESH_LIMIT = 20
        // Runaway guard on the active-set read.
        const val ACTIVE_LIMIT = 500
    }
}
