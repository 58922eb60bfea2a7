/*
 * A billing purchase reduced to product ids, state, token and optional order id.
 */
package live.tronix.tv.billing

class PlayPurchase(
    val products: List<String>,
    val state: Int,
    val token: String,
    val orderId: String?,
)
