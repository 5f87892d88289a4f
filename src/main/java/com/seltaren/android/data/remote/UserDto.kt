package com.seltaren.android.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * users/me. The backend's keys are snake_case; missing minutes read as 0 and missing expiry dates as
 * null.
 */
@Serializable
data class UserDto(
    val email: String = "",
    val username: String = "",
    @SerialName("monthly_card_minutes")
    val monthlyCardMinutes: Int = 0,
    @SerialName("point_card_minutes")
    val pointCardMinutes: Int = 0,
    @SerialName("annual_expire_at")
    val annualExpireAt: String? = null,
    @SerialName("monthly_expire_at")
    val monthlyExpireAt: String? = null,
)
