/*
 * Immutable snapshot of billing connection progress, fetched product details, the latest purchase
 * and any error message.
 */
package com.seltaren.android.data.billing

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

data class BillingUiState(
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val products: List<ProductDetails> = emptyList(),
    val lastPurchase: Purchase? = null,
    val error: String? = null,
)
