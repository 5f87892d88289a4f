package com.seltaren.android.data.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlin.coroutines.resume
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Play Billing for the app's subscriptions. It only talks to Google Play: what the account is
 * entitled to stays the backend's answer (iap/status), so nothing here unlocks anything.
 */
class BillingManager(context: Context) {
    private val appContext = context.applicationContext
    private val _state = MutableStateFlow(BillingUiState())
    val state: StateFlow<BillingUiState> = _state.asStateFlow()

    // A client can't be reconnected after endConnection, so each connect() after close() builds a
    // new one.
    private var client: BillingClient? = null

    private val purchasesListener = PurchasesUpdatedListener { result, purchases ->
        when (result.responseCode) {
            BillingResponseCode.OK -> purchases.orEmpty()
                // A pending purchase is not paid yet; Play reports it again once it completes.
                .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .forEach { purchase ->
                    acknowledge(purchase) { error ->
                        _state.update { if (error == null) it.copy(lastPurchase = purchase) else it.copy(error = error) }
                    }
                }
            // Backing out of the purchase sheet is the user's choice, not an error.
            BillingResponseCode.USER_CANCELED -> Unit
            else -> _state.update { it.copy(error = result.describe()) }
        }
    }

    fun connect() {
        if (_state.value.connecting || client?.isReady == true) return
        client?.endConnection()
        val newClient = BillingClient.newBuilder(appContext)
            .setListener(purchasesListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        client = newClient
        _state.update { it.copy(connecting = true, connected = false, error = null) }
        newClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // A late answer for a client already closed or replaced is dropped.
                if (client !== newClient) return
                val ok = result.responseCode == BillingResponseCode.OK
                _state.update { it.copy(connecting = false, connected = ok, error = if (ok) null else result.describe()) }
                // The screen asks for products as it opens, usually before the connection is up, so
                // they are fetched again here.
                if (ok) requestProducts(newClient) { products -> _state.update { it.copy(products = products) } }
            }

            // Shown, not retried: the next connect() (the screen opened again) starts over.
            override fun onBillingServiceDisconnected() {
                if (client !== newClient) return
                _state.update { it.copy(connecting = false, connected = false, error = DISCONNECTED) }
            }
        })
    }

    /** The app's subscription products; empty when not connected or when Play answers an error. */
    suspend fun queryProducts(): List<ProductDetails> {
        val ready = client?.takeIf { it.isReady } ?: return emptyList()
        return suspendCancellableCoroutine { continuation ->
            requestProducts(ready) { continuation.resume(it) }
        }
    }

    /** The account's active subscriptions from Play, acknowledging any not acknowledged yet. */
    suspend fun restore(): List<Purchase> {
        val ready = client?.takeIf { it.isReady } ?: return emptyList()
        val params = QueryPurchasesParams.newBuilder().setProductType(ProductType.SUBS).build()
        val purchases = suspendCancellableCoroutine { continuation ->
            ready.queryPurchasesAsync(params) { result, list ->
                continuation.resume(if (result.responseCode == BillingResponseCode.OK) list else emptyList())
            }
        }.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        purchases.filterNot { it.isAcknowledged }.forEach { purchase ->
            suspendCancellableCoroutine { continuation -> acknowledge(purchase) { continuation.resume(Unit) } }
        }
        return purchases
    }

    /** Opens Play's purchase sheet for [details] with its first offer; the outcome reaches [state]. */
    fun purchase(activity: Activity, details: ProductDetails) {
        val current = client ?: return
        val product = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .apply { details.subscriptionOfferDetails?.firstOrNull()?.let { setOfferToken(it.offerToken) } }
            .build()
        val result = current.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(product)).build(),
        )
        if (result.responseCode != BillingResponseCode.OK) _state.update { it.copy(error = result.describe()) }
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    fun close() {
        client?.endConnection()
        client = null
        _state.value = BillingUiState()
    }

    private fun requestProducts(billingClient: BillingClient, onResult: (List<ProductDetails>) -> Unit) {
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(
                PRODUCT_IDS.map {
                    QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(ProductType.SUBS).build()
                },
            )
            .build()
        billingClient.queryProductDetailsAsync(params) { result, products ->
            onResult(if (result.responseCode == BillingResponseCode.OK) products else emptyList())
        }
    }

    // Play refunds a purchase that is not acknowledged within three days. Calls back with null on
    // success (or nothing to do), else the error text.
    private fun acknowledge(purchase: Purchase, onDone: (String?) -> Unit) {
        val current = client
        if (purchase.isAcknowledged) return onDone(null)
        if (current == null) return onDone(DISCONNECTED)
        val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        current.acknowledgePurchase(params) { result ->
            onDone(if (result.responseCode == BillingResponseCode.OK) null else result.describe())
        }
    }

    private fun BillingResult.describe(): String = debugMessage.ifBlank { "Billing error $responseCode" }

    private companion object {
        // The subscriptions set up in Play Console; iap/status names the active one by these ids.
        val PRODUCT_IDS = listOf("seltaren_monthly", "seltaren_annual")
        const val DISCONNECTED = "Billing service disconnected"
    }
}
