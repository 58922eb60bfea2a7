/*
 * Supplies the single thread the billing code runs on. Runner is the posting, delaying and
 * cancelling it needs, and Main does these through a Handler on the main looper.
 */
package live.tronix.tv.billing

import android.os.Handler
import android.os.Looper

/**
 * Where the billing code runs its callbacks and timers: one thread, so PlayConnection needs no locks.
 */
object StoreQueue {
    interface Runner {
        fun post(task: Runnable)
        fun postDelayed(task: Runnable, delayMs: Long)
        fun cancel(task: Runnable)
    }

    /**
     * The main thread, where the billing library answers and launches its flow.
     */
    class Main : Runner {
        private val handler = Handler(Looper.getMainLooper())
        override fun post(task: Runnable) { handler.post(task) }
        override fun postDelayed(task: Runnable, delayMs: Long) { handler.postDelayed(task, delayMs) }
        /**
         * Removes only still-queued posts of this same task object.
         */
        override fun cancel(task: Runnable) = handler.removeCallbacks(task)
    }
}
