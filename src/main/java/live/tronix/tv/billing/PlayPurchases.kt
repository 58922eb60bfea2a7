/*
 * Pure helpers that turn billing response codes and purchase lists into result strings, a
 * PlayUpdate, ownership picks, and a hex SHA-256 of an account id.
 */
package live.tronix.tv.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import java.security.MessageDigest

object PlayPurchases {
    /**
     * Maps a response code to a result text; any code not listed becomes failed.
     */
    fun resultOf(code: Int): String = when (code) {
        BillingClient.BillingResponseCode.USER_CANCELED -> "cancelled"
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "unavailable"
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "already_owned"
        else -> "failed"
    }

    /**
     * A found offer or an OK code still means unavailable; otherwise the code decides the text.
     */
    fun noOffer(code: Int, found: Boolean): String =
        if (found || code == BillingClient.BillingResponseCode.OK) "unavailable" else resultOf(code)

    /**
     * Example: OK with A (purchased, token t1, product p) and B (purchased, token t2), when buying
     * p, gives Reply purchased with A and unasked [B]. Any non-OK code gives no unasked purchases.
     */
    fun update(code: Int, purchases: List<PlayPurchase>?, buyFor: String?): PlayUpdate {
        val all = if (code == BillingClient.BillingResponseCode.OK) {
            (purchases ?: emptyList()).filter { it.state == Purchase.PurchaseState.PURCHASED && it.token.isNotEmpty() }
        } else emptyList()
        if (buyFor == null) return PlayUpdate(buy = null, unasked = all)
        val buy = when (code) {
            BillingClient.BillingResponseCode.OK -> {
                // The first purchase listing the product decides whatever its state; no match, or
                // a state other than purchased or pending, gives failed.
                val hit = purchases?.firstOrNull { it.products.contains(buyFor) }
                when (hit?.state) {
                    Purchase.PurchaseState.PURCHASED -> ForBuy.Reply("purchased", hit)
                    Purchase.PurchaseState.PENDING -> ForBuy.Reply("pending", hit)
                    else -> ForBuy.Reply("failed")
                }
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> ForBuy.AlreadyOwned
            else -> ForBuy.Reply(resultOf(code))
        }
        val bought = (buy as? ForBuy.Reply)?.purchase
        val unasked = if (bought != null) all.filter { it.token != bought.token } else all
        return PlayUpdate(buy, unasked)
    }

    fun owned(purchases: List<PlayPurchase>, productId: String): List<PlayPurchase> =
        purchases.filter { it.products.contains(productId) &&
            (it.state == Purchase.PurchaseState.PURCHASED || it.state == Purchase.PurchaseState.PENDING) }

    /**
     * Prefers the first PURCHASED entry, else the first entry of any state; gives null for a null
     * or empty list.
     */
    fun ownedOne(purchases: List<PlayPurchase>?): PlayPurchase? =
        purchases?.firstOrNull { it.state == Purchase.PurchaseState.PURCHASED } ?: purchases?.firstOrNull()

    /**
     * The trimmed id is hashed as UTF-8; a null or blank id gives null, otherwise 64 lowercase hex
     * characters.
     */
    fun accountHash(accountId: String?): String? {
        val id = accountId?.trim()
        if (id.isNullOrEmpty()) return null
        val bytes = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) { val i = b.toInt() and 0xff; sb.append(HEX[i shr 4]).append(HEX[i and 0xf]) }
        return sb.toString()
    }

    private const val HEX = "0123456789abcdef"
}
