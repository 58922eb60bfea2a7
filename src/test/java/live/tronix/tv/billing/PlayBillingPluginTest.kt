/*
 * Calls PlayBilling's buy and owned through MainActivity's bridge on a Robolectric device with no
 * Play Store. Both calls resolve with result "unavailable" rather than rejecting.
 */
package live.tronix.tv.billing

import live.tronix.tv.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayBillingPluginTest {
    /** No Play Store here: the library answers BILLING_UNAVAILABLE and buy and owned resolve it. */
    @Test
    fun buyAndOwnedAnswerWhatTheLibrarySays() {
        val app = TestApp()
        val buy = app.call("PlayBilling", "buy", """{"productId":"p","accountId":"u1"}""")!!
        assertEquals("""{"result":"unavailable"}""", buy.resolved.toString())
        val owned = app.call("PlayBilling", "owned", """{"productId":"p"}""")!!
        assertEquals("""{"owned":false,"result":"unavailable"}""", owned.resolved.toString())
        // A buy without productId rejects instead of resolving, and its message names the missing
        // field.
        assertEquals("productId required", app.call("PlayBilling", "buy", "{}")!!.rejected!!.getString("message"))
    }
}
