/*
 * Keeps one lazily created billing client and connects it through the injected service, with every
 * answer and timer run on the runner. Only one connection attempt exists at a time, and it is
 * guarded by a timeout. Giving up ends and drops the client, so the next connect creates a fresh
 * one. end() tears everything down without calling the waiter.
 */
package live.tronix.tv.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode

class PlayConnection<C : Any>(
    private val runner: StoreQueue.Runner,
    private val service: Service<C>,
    private val connectTimeoutMs: Long = CONNECT_TIMEOUT_MS,
    private val retryDelayMs: Long = RETRY_DELAY_MS,
) {
    interface Service<C : Any> {
        fun create(): C
        fun start(client: C, done: (Int) -> Unit)
        fun isReady(client: C): Boolean
        fun end(client: C)
    }

    private var client: C? = null
    private var attempt: Attempt? = null

    fun client(): C = client ?: service.create().also { client = it }
    val connecting: Boolean get() = attempt != null

    fun connect(then: (Int) -> Unit) {
        // A create that throws is reported as ERROR and leaves no attempt behind.
        val c = try { client() } catch (_: Throwable) { then(BillingResponseCode.ERROR); return }
        if (service.isReady(c)) { then(BillingResponseCode.OK); return }
        // A second caller during an attempt replaces the waiter, and the earlier callback is never
        // called.
        attempt?.let { it.waiter = then; return }
        val a = Attempt(c, then)
        attempt = a
        runner.postDelayed(a.timer, connectTimeoutMs)
        start(a)
    }

    fun forget(then: (Int) -> Unit) {
        val cur = attempt ?: return
        // The callback is matched by identity, so only the one currently waiting can cancel the
        // attempt; it is cleared first, so no callback is invoked.
        if (cur.waiter !== then) return
        cur.waiter = null
        giveUp(cur, BillingResponseCode.SERVICE_UNAVAILABLE)
    }

    fun end() {
        attempt?.let { runner.cancel(it.timer); it.waiter = null; attempt = null }
        client?.also { client = null; endQuietly(it) }
    }

    private fun start(a: Attempt) {
        a.tries++
        val mine = a.tries
        var heard = false
        try {
            service.start(a.client) { code ->
                runner.post {
                    if (heard) return@post
                    if (attempt !== a || a.tries != mine) return@post
                    heard = true
                    answered(a, code)
                }
            }
        } catch (_: Throwable) {
            if (attempt === a) giveUp(a, BillingResponseCode.ERROR)
        }
    }

    private fun answered(a: Attempt, code: Int) {
        // A developer error on the first try gets one delayed retry.
        if (code == BillingResponseCode.DEVELOPER_ERROR && a.tries == 1) {
            runner.postDelayed({
                if (attempt !== a) return@postDelayed
                if (service.isReady(a.client)) done(a, BillingResponseCode.OK) else start(a)
            }, retryDelayMs)
        } else {
            done(a, code)
        }
    }

    private fun done(a: Attempt, code: Int) {
        attempt = null
        runner.cancel(a.timer)
        val w = a.waiter
        a.waiter = null
        w?.invoke(code)
    }

    /**
     * tries counts start calls; because a retry happens only when tries is 1, it reaches at most
     * 2.
     */
    private inner class Attempt(val client: C, var waiter: ((Int) -> Unit)?) {
        var tries = 0
        val timer: Runnable = Runnable {
            if (attempt === this) giveUp(this, BillingResponseCode.SERVICE_UNAVAILABLE)
        }
    }

    private fun giveUp(a: Attempt, code: Int) {
        // Only the current client is ended and dropped; the next client() call then creates a new
        // one.
        if (client === a.client) { client = null; endQuietly(a.client) }
        done(a, code)
    }

    private fun endQuietly(c: C) { try { service.end(c) } catch (_: Throwable) {} }

    companion object {
        const val CONNECT_TIMEOUT_MS = 20_000L
        const val RETRY_DELAY_MS = 1_000L
    }
}
