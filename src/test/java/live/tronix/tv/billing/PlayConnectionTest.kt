/*
 * Tests PlayConnection against a fake clock. runner queues tasks with their due times, and run(ms)
 * fires them in time order. The fake service counts the clients it makes, keeps each start's
 * callback in starts so a test can answer it by hand, and records the clients ended. The
 * connection waits 100 ms before giving up and 10 ms before a retry.
 */
package live.tronix.tv.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import org.junit.Assert.assertEquals
import org.junit.Test

class PlayConnectionTest {
    private var now = 0L
    private val tasks = mutableListOf<Pair<Long, Runnable>>()
    private val starts = mutableListOf<(Int) -> Unit>()
    private val ended = mutableListOf<Int>()
    private val heard = mutableListOf<Int>()
    private var made = 0
    private val runner = object : StoreQueue.Runner {
        override fun post(task: Runnable) = postDelayed(task, 0)
        override fun postDelayed(task: Runnable, delayMs: Long) { tasks += now + delayMs to task }
        override fun cancel(task: Runnable) { tasks.removeAll { it.second === task } }
    }
    private val conn = PlayConnection(runner, object : PlayConnection.Service<Int> {
        override fun create() = ++made
        override fun start(client: Int, done: (Int) -> Unit) { starts += done }
        override fun isReady(client: Int) = false
        override fun end(client: Int) { ended += client }
    }, connectTimeoutMs = 100, retryDelayMs = 10)

    private fun run(ms: Long) {
        val until = now + ms
        while (true) {
            // The earliest task due by until runs first, and tasks posted while running also run
            // if they fall due in time. Tasks with equal due times run in list order.
            val next = tasks.filter { it.first <= until }.minByOrNull { it.first } ?: break
            tasks.remove(next)
            now = next.first
            next.second.run()
        }
        // The clock ends at until even when nothing was due, so run(99) followed by run(1) reaches
        // exactly 100 ms.
        now = until
    }

    @Test
    fun noAnswerInTimeGivesUpAndEndsTheClient() {
        conn.connect { heard += it }
        run(99)
        assertEquals(listOf<Int>(), heard)
        // The 100 ms connect timeout fires here.
        run(1)
        assertEquals(listOf(BillingResponseCode.SERVICE_UNAVAILABLE), heard)
        assertEquals(listOf(1), ended)
        // The late answer of the given-up try is dropped; the next connect makes a new client.
        starts[0](BillingResponseCode.OK)
        run(0)
        conn.connect { heard += it }
        assertEquals(listOf(BillingResponseCode.SERVICE_UNAVAILABLE), heard)
        assertEquals(2, made)
    }

    @Test
    fun firstDeveloperErrorIsRetriedOnceAfterADelay() {
        conn.connect { heard += it }
        starts[0](BillingResponseCode.DEVELOPER_ERROR)
        run(9)
        // At 9 ms of the 10 ms retry delay, no second start has happened yet.
        assertEquals(1, starts.size)
        run(1)
        assertEquals(2, starts.size)
        // The first try's answer is dropped once the retry runs; the retry's error is final.
        starts[0](BillingResponseCode.OK)
        run(0)
        assertEquals(listOf<Int>(), heard)
        starts[1](BillingResponseCode.DEVELOPER_ERROR)
        run(1000)
        assertEquals(listOf(BillingResponseCode.DEVELOPER_ERROR), heard)
        assertEquals(listOf<Int>(), ended)
    }

    @Test
    fun onlyTheCurrentWaiterForgets() {
        val first: (Int) -> Unit = { heard += it }
        // The value is negated, so an answer reaching the second waiter would show up as a
        // negative number.
        val second: (Int) -> Unit = { heard += -it }
        conn.connect(first)
        conn.connect(second)
        // second has replaced first as the waiter, so forgetting first leaves the connect going.
        conn.forget(first)
        assertEquals(true, conn.connecting)
        conn.forget(second)
        assertEquals(false, conn.connecting)
        // Forgetting the current waiter ends the one client that was made, and no answer is heard
        // afterwards.
        assertEquals(listOf(1), ended)
        run(1000)
        assertEquals(listOf<Int>(), heard)
    }
}
