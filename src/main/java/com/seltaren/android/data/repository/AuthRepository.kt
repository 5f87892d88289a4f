/*
 * Combines the remote API with the session store for email sign-in and account reads. Each network
 * call runs inside apiCall, so callers get a Result. Login and refresh write the returned access
 * token into the store, whose session flow is exposed to observers. Profile and subscription copy
 * response fields into domain models.
 */
package com.seltaren.android.data.repository

import com.seltaren.android.data.local.SessionStore
import com.seltaren.android.data.remote.LoginRequestDto
import com.seltaren.android.data.remote.SeltarenApi
import com.seltaren.android.data.remote.apiCall
import com.seltaren.android.domain.model.Session
import com.seltaren.android.domain.model.SubscriptionStatus
import com.seltaren.android.domain.model.UserProfile
import kotlinx.coroutines.flow.StateFlow

class AuthRepository(
    private val api: SeltarenApi,
    private val sessionStore: SessionStore,
) {
    val session: StateFlow<Session> = sessionStore.session

    suspend fun sendCaptcha(email: String): Result<Unit> =
        apiCall { api.sendCaptcha(email.trim()) }.map { }

    suspend fun login(email: String, captcha: String): Result<Session> =
        apiCall {
            val token = api.login(LoginRequestDto(email = email.trim(), captcha = captcha.trim()))
            // Email is trimmed here the same way as in the request, so the stored value matches
            // what was sent.
            sessionStore.save(token.accessToken, email.trim())
            // Reads the session back from the store after saving, so the result reflects the
            // store's state.
            sessionStore.session.value
        }

    suspend fun refreshSession(): Result<Unit> =
        apiCall {
            val token = api.refresh()
            // Only the new access token is passed; no email is supplied on refresh.
            sessionStore.updateToken(token.accessToken)
            Unit
        }

    suspend fun profile(): Result<UserProfile> =
        apiCall {
            val user = api.me()
            UserProfile(
                email = user.email,
                username = user.username,
                monthlyMinutes = user.monthlyCardMinutes,
                pointMinutes = user.pointCardMinutes,
                annualExpiresAt = user.annualExpireAt,
                monthlyExpiresAt = user.monthlyExpireAt,
            )
        }

    suspend fun subscription(): Result<SubscriptionStatus> =
        apiCall {
            val status = api.subscriptionStatus()
            SubscriptionStatus(
                isSubscribed = status.isSubscribed,
                activeProductId = status.activeProductId,
                expiresDate = status.expiresDate,
                willRenew = status.willRenew,
                isInGracePeriod = status.isInGracePeriod,
                entitlementCount = status.entitlements.size,
            )
        }

    suspend fun logout() {
        // Clears local state only; no API call is made.
        sessionStore.clear()
    }
}
