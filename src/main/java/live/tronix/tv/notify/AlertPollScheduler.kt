/*
 * Keeps alert polling going with WorkManager. start enqueues an immediate poll. scheduleNext,
 * given the name a poll ran as, enqueues the other name fifteen minutes later, so the two names
 * take turns.
 */
package live.tronix.tv.notify

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Enqueues [AlertPollWorker] as a chain of one-time works under two unique names used in turn, so a
 * running leg enqueues the next one without replacing itself. Each work is tagged with its name.
 */
object AlertPollScheduler {
    private const val A = "tronix-alert-poll-a"
    private const val B = "tronix-alert-poll-b"
    // Delay between the end of one poll and the next.
    private const val INTERVAL_MIN = 15L

    /** Polls now (once a network is up), replacing a leg "-a" that waits. */
    fun start(context: Context) = enqueue(context, A, 0)

    /** Enqueues the other leg of the pair than [ranAs], to run after the poll interval. */
    fun scheduleNext(context: Context, ranAs: String) = enqueue(context, if (ranAs == A) B else A, INTERVAL_MIN)

    private fun enqueue(context: Context, name: String, delayMin: Long) {
        val request = OneTimeWorkRequest.Builder(AlertPollWorker::class.java)
            .addTag(name)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInitialDelay(delayMin, TimeUnit.MINUTES)
            .build()
        // REPLACE cancels whatever waits or runs under the same name, which is why the next leg
        // takes the other name: a run as A calls for B, and B for A. Every leg waits for a
        // connected network before it runs.
        WorkManager.getInstance(context).enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request)
    }
}
