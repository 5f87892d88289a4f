package com.seltaren.android.ui.purchase

import com.android.billingclient.api.ProductDetails
import com.seltaren.android.domain.model.SubscriptionStatus

/**
 * State of the purchase screen.
 */
data class PurchaseUiState(
    val connecting: Boolean = true,
    val connected: Boolean = false,
    val products: List<ProductDetails> = emptyList(),
    val subscription: SubscriptionStatus? = null,
    val signedIn: Boolean = false,
    val message: Int? = null,
    val error: String? = null,
)
