/*
 * Adapts BillingClient to PlayConnection.Service. create builds a client wired to listener, and
 * start connects it and hands on only the setup's response code. isReady and end pass straight to
 * the client.
 */
package live.tronix.tv.billing

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.PurchasesUpdatedListener

/**
 * PlayConnection's service over the Play Billing library; each client hands purchase updates to
 * listener.
 */
class PlayService(
    private val context: Context,
    private val listener: PurchasesUpdatedListener,
) : PlayConnection.Service<BillingClient> {
    override fun create(): BillingClient = BillingClient.newBuilder(context)
        .setListener(listener)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    override fun start(client: BillingClient, done: (Int) -> Unit) {
        client.startConnection(object : BillingClientStateListener {
            // The result's debug message is dropped; done gets the code alone.
            override fun onBillingSetupFinished(result: BillingResult) = done(result.responseCode)
            // A lost service shows as not ready at the next connect.
            override fun onBillingServiceDisconnected() {}
        })
    }

    override fun isReady(client: BillingClient): Boolean = client.isReady

    override fun end(client: BillingClient) = client.endConnection()
}
