/*
 * Outcome of a buy: a text result with an optional purchase, or already owned.
 */
package live.tronix.tv.billing

sealed class ForBuy {
    class Reply(val result: String, val purchase: PlayPurchase? = null) : ForBuy()
    object AlreadyOwned : ForBuy()
}
