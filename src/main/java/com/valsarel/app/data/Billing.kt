package com.valsarel.app.data

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Google Play subscriptions: finds the product, runs the purchase flow, and has the server verify
 * every purchase ([Api.verifyPremium]). Each verdict reaches [onResult] with a message to show.
 */
class Billing(
    context: Context,
    private val api: Api,
    private val onResult: (PremiumVerify?, String?) -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val client = BillingClient.newBuilder(context)
        .setListener { result, purchases ->
            when (result.responseCode) {
                BillingResponseCode.OK -> purchases?.forEach(::verify)
                BillingResponseCode.USER_CANCELED -> {}
                else -> onResult(null, "Google Play could not complete the purchase.")
            }
        }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /** Connects once; false when Google Play can't be reached. */
    private suspend fun connected(): Boolean = client.isReady || suspendCancellableCoroutine { cont ->
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (cont.isActive) cont.resume(result.responseCode == BillingResponseCode.OK)
            }

            override fun onBillingServiceDisconnected() {
                if (cont.isActive) cont.resume(false)
            }
        })
    }

    /** The subscription [productId] as Google Play offers it; null when Play does not know it. */
    suspend fun product(productId: String): ProductDetails? {
        if (!connected()) return null
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId).setProductType(ProductType.SUBS).build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        return suspendCancellableCoroutine { cont ->
            client.queryProductDetailsAsync(params) { _, list -> if (cont.isActive) cont.resume(list.firstOrNull()) }
        }
    }

    /** Opens Google Play's purchase sheet for the product's first offer. */
    fun buy(activity: Activity, product: ProductDetails) {
        val offer = product.subscriptionOfferDetails?.firstOrNull()?.offerToken ?: return
        val details = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(product).setOfferToken(offer).build()
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(details)).build())
    }

    /** Has the server verify every subscription this Google account already owns. */
    fun restore() {
        scope.launch {
            if (!connected()) return@launch
            val params = QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build()
            val owned = suspendCancellableCoroutine { cont ->
                client.queryPurchasesAsync(params) { _, list -> if (cont.isActive) cont.resume(list) }
            }
            if (owned.isEmpty()) onResult(null, "No Google Play subscription to restore.")
            owned.forEach(::verify)
        }
    }

    private fun verify(purchase: Purchase) {
        // A pending purchase (e.g. cash at a shop) is verified once Play reports it purchased.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        scope.launch {
            try {
                onResult(api.verifyPremium(purchase.products.first(), purchase.purchaseToken), null)
            } catch (e: ApiException) {
                onResult(null, e.message)
            }
        }
    }

    /** Releases the connection; the object is not used after this. */
    fun end() {
        scope.cancel()
        client.endConnection()
    }
}
