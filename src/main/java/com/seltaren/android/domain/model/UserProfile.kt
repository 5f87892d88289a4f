/*
 * Holds account quota data; remainingMinutes is recomputed on each read.
 */
package com.seltaren.android.domain.model

/** 当前登录账号的配额信息。 */
data class UserProfile(
    val email: String = "",
    val username: String = "",
    val monthlyMinutes: Int = 0,
    val pointMinutes: Int = 0,
    val annualExpiresAt: String? = null,
    val monthlyExpiresAt: String? = null,
) {
    /**
     * Example: 30 monthly plus 15 point minutes gives 45; the expiry fields are ignored.
     */
    val remainingMinutes: Int
        get() = monthlyMinutes + pointMinutes
}
