/*
 * Update result: the reply for the asked product and the other purchased items.
 */
package live.tronix.tv.billing

class PlayUpdate(val buy: ForBuy?, val unasked: List<PlayPurchase>)
