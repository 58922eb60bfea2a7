/*
 * Runs Play Billing buys and ownership checks for the web layer. Every step hops onto runner's
 * main-thread queue, which owns the one pending buy and the callers waiting for a connection.
 * connected shares one connect among them, and offer looks up the product and opens the purchase
 * flow. The flow's outcome reaches updated through the client's listener; updated resolves the buy
 * through finish and reports other purchases as events. ownedOne serves both owned and a buy's
 * already-owned case.
 */
package live.tronix.tv.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Buys an in-app product on Google Play and tells whether one is owned. Purchases the store reports
 * without a buy waiting for them are sent as "purchase" events.
 */
@CapacitorPlugin(name = "PlayBilling")
class PlayBillingPlugin : Plugin() {
    private val runner: StoreQueue.Runner = StoreQueue.Main()
    private lateinit var connection: PlayConnection<BillingClient>
    // The rest is touched on the runner's thread only.
    private val waiting = mutableListOf<(Int) -> Unit>()
    private var buying: Buying? = null

    private class Buying(val call: PluginCall, val productId: String)

    override fun load() {
        /**
         * The listener's answers are posted to runner, so updated always runs on the thread that
         * owns buying.
         */
        connection = PlayConnection(runner, PlayService(context) { result, purchases ->
            runner.post { updated(result.responseCode, purchases) }
        })
    }

    /**
     * One buy at a time: another while one waits is rejected "busy".
     */
    @PluginMethod
    fun buy(call: PluginCall) {
        val productId = call.getString("productId") ?: return call.reject("productId required")
        val accountId = call.getString("accountId")
        runner.post {
            // The check and the claim both run on the runner, so two buys cannot both pass. buying
            // is set before connecting, so a buy arriving during the connect is also busy.
            if (buying != null) return@post call.reject("busy")
            val b = Buying(call, productId)
            buying = b
            connected { code ->
                if (code == BillingResponseCode.OK) offer(b, accountId)
                else finish(b, JSObject().put("result", PlayPurchases.resultOf(code)))
            }
        }
    }

    @PluginMethod
    fun owned(call: PluginCall) {
        val productId = call.getString("productId") ?: return call.reject("productId required")
        runner.post {
            ownedOne(productId) { code, one ->
                val ret = JSObject().put("owned", one != null).put("state", one?.state)
                // result is added only when the connection or the query did not answer OK.
                if (code != BillingResponseCode.OK) ret.put("result", PlayPurchases.resultOf(code))
                call.resolve(fields(ret, one))
            }
        }
    }

    override fun handleOnDestroy() {
        connection.end()
    }

    /**
     * PlayConnection keeps only its latest waiter, so callers meeting a connect under way wait here.
     */
    private fun connected(then: (Int) -> Unit) {
        waiting += then
        // A connect already under way drains the list when it ends, this waiter included.
        if (connection.connecting) return
        connection.connect { code ->
            val all = waiting.toList()
            // Cleared before the calls, so a waiter that calls connected again lands in a fresh
            // list and is not run in this pass.
            waiting.clear()
            all.forEach { it(code) }
        }
    }

    private fun offer(b: Buying, accountId: String?) {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(b.productId)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        connection.client().queryProductDetailsAsync(params) { result, details ->
            runner.post {
                // Only a detail with the asked id and a one-time offer goes on; a missing detail
                // and one without an offer both end the buy through noOffer, which is told which
                // case it is.
                val found = details.firstOrNull { it.productId == b.productId }
                if (found?.oneTimePurchaseOfferDetails == null) {
                    finish(b, JSObject().put("result", PlayPurchases.noOffer(result.responseCode, found != null)))
                    return@post
                }
                val flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(
                    listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(found).build()))
                // With no hash from accountHash the flow carries no account id.
                PlayPurchases.accountHash(accountId)?.let { flow.setObfuscatedAccountId(it) }
                // The flow's outcome comes to updated; a flow that did not open ends the buy here.
                val launched = connection.client().launchBillingFlow(activity!!, flow.build())
                if (launched.responseCode != BillingResponseCode.OK) {
                    finish(b, JSObject().put("result", PlayPurchases.resultOf(launched.responseCode)))
                }
            }
        }
    }

    private fun updated(code: Int, purchases: List<Purchase>?) {
        // buying is read once; this snapshot is what update matches against and what a reply
        // resolves.
        val b = buying
        val update = PlayPurchases.update(code, purchases?.map(::play), b?.productId)
        for (p in update.unasked) {
            val products = JSArray().apply { p.products.forEach { put(it) } }
            // Each purchase that update leaves unclaimed goes out as a purchase event with its
            // products, state, token and order id.
            notifyListeners("purchase", fields(JSObject().put("products", products).put("state", p.state), p))
        }
        when (val buy = update.buy) {
            is ForBuy.Reply -> finish(b!!, fields(JSObject().put("result", buy.result), buy.purchase))
            // The buy stays pending, and other buys stay busy, until the ownership query answers;
            // finish then adds the owned purchase's token and order id if there is one.
            ForBuy.AlreadyOwned -> ownedOne(b!!.productId) { _, one ->
                finish(b, fields(JSObject().put("result", "already_owned"), one))
            }
            null -> {}
        }
    }

    /**
     * The owned purchase of productId (PURCHASED preferred, PENDING counts), or null; code is the
     * connection's or the query's answer.
     */
    private fun ownedOne(productId: String, then: (Int, PlayPurchase?) -> Unit) {
        connected { code ->
            if (code != BillingResponseCode.OK) return@connected then(code, null)
            val params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
            connection.client().queryPurchasesAsync(params) { result, purchases ->
                runner.post {
                    // A failed query counts as nothing owned, and its code is passed on so the
                    // caller can report it.
                    val all = if (result.responseCode == BillingResponseCode.OK) purchases.map(::play) else emptyList()
                    then(result.responseCode, PlayPurchases.ownedOne(PlayPurchases.owned(all, productId)))
                }
            }
        }
    }

    private fun finish(b: Buying, answer: JSObject) {
        // buying is cleared only if it is still this buy; the call is resolved either way.
        if (buying === b) buying = null
        b.call.resolve(answer)
    }

    private fun fields(o: JSObject, p: PlayPurchase?): JSObject =
        if (p == null) o else o.put("token", p.token).put("orderId", p.orderId)

    /**
     * Copies the library's Purchase into PlayPurchase: its products, purchase state, token and
     * order id.
     */
    private fun play(p: Purchase) = PlayPurchase(p.products, p.purchaseState, p.purchaseToken, p.orderId)
}
