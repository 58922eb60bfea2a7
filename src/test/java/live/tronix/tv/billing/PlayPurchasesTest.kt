/*
 * Checks how PlayPurchases.update turns a billing response code, a purchase list and an optional
 * awaited product id into a PlayUpdate. The update holds an answer for the awaited buy plus the
 * purchases nobody asked for. It also checks accountHash. The helpers p, reply and tokens build
 * purchases and flatten an update into pairs and token lists, so each assertion compares plain
 * values.
 */
package live.tronix.tv.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode.ERROR
import com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED
import com.android.billingclient.api.Purchase.PurchaseState.PENDING
import com.android.billingclient.api.Purchase.PurchaseState.PURCHASED
import com.android.billingclient.api.Purchase.PurchaseState.UNSPECIFIED_STATE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class PlayPurchasesTest {
    /**
     * The order id is "GPA." plus the token, so every purchase built here has a distinct order id
     * that follows from its token.
     */
    private fun p(id: String, state: Int, token: String) = PlayPurchase(listOf(id), state, token, "GPA.$token")
    /**
     * Casts buy to ForBuy.Reply, so it throws for AlreadyOwned or a null buy; use it only where a
     * reply is expected.
     */
    private fun reply(u: PlayUpdate) = (u.buy as ForBuy.Reply).let { it.result to it.purchase?.token }
    private fun tokens(u: PlayUpdate) = u.unasked.map { it.token }

    @Test
    fun updateAnswersTheAwaitedProduct() {
        // Product a is listed second but still answers the buy with t1, and t2 for the unawaited
        // product b lands in unasked, so list order does not decide which purchase answers.
        val bought = PlayPurchases.update(OK, listOf(p("b", PURCHASED, "t2"), p("a", PURCHASED, "t1")), "a")
        assertEquals("purchased" to "t1", reply(bought))
        assertEquals(listOf("t2"), tokens(bought))
        val pending = PlayPurchases.update(OK, listOf(p("a", PENDING, "t1")), "a")
        assertEquals("pending" to "t1", reply(pending))
        assertEquals(listOf<String>(), tokens(pending))
        // An unspecified state and a null list both give a failed reply with no token.
        assertEquals("failed" to null, reply(PlayPurchases.update(OK, listOf(p("a", UNSPECIFIED_STATE, "t")), "a")))
        assertEquals("failed" to null, reply(PlayPurchases.update(OK, null, "a")))
        assertSame(ForBuy.AlreadyOwned, PlayPurchases.update(ITEM_ALREADY_OWNED, null, "a").buy)
        assertEquals("cancelled" to null, reply(PlayPurchases.update(USER_CANCELED, null, "a")))
        // A failed query reports no purchase at all.
        val failed = PlayPurchases.update(ERROR, listOf(p("b", PURCHASED, "t2")), "a")
        assertEquals("failed" to null, reply(failed))
        assertEquals(listOf<String>(), tokens(failed))
    }

    @Test
    fun updateWithNoBuyReportsTokenedPurchases() {
        // With nothing awaited, buy stays null and unasked keeps only purchased entries with a
        // non-empty token, so the empty-token entry and pending t3 are dropped.
        val u = PlayPurchases.update(OK, listOf(p("a", PURCHASED, "t1"), p("a", PURCHASED, ""), p("a", PENDING, "t3")), null)
        assertNull(u.buy)
        assertEquals(listOf("t1"), tokens(u))
    }

    @Test
    fun accountHashIsTheSha256OfTheTrimmedId() {
        // The id is trimmed before hashing; a blank id gives null instead of a hash.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", PlayPurchases.accountHash(" abc "))
        assertNull(PlayPurchases.accountHash("  "))
    }
}
