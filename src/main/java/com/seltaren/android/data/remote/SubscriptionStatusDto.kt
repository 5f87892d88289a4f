package com.seltaren.android.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 백엔드 응답 키는 snake_case라 `@SerialName`으로 명시.
 */
@Serializable
data class SubscriptionStatusDto(
    @SerialName("is_subscribed")
    val isSubscribed: Boolean = false,
    @SerialName("active_product_id")
    val activeProductId: String? = null,
    @SerialName("expires_date")
    val expiresDate: String? = null,
    @SerialName("will_renew")
    val willRenew: Boolean? = null,
    @SerialName("is_in_grace_period")
    val isInGracePeriod: Boolean = false,
    val entitlements: List<EntitlementDto> = emptyList(),
)
