/*
 * Holds a subscription snapshot whose defaults describe an unsubscribed user with no entitlements
 * and unknown renewal.
 */
package com.seltaren.android.domain.model

data class SubscriptionStatus(
    val isSubscribed: Boolean = false,
    val activeProductId: String? = null,
    val expiresDate: String? = null,
    val willRenew: Boolean? = null,
    val isInGracePeriod: Boolean = false,
    val entitlementCount: Int = 0,
)
