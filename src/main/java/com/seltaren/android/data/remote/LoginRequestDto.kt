/*
 * Serializable body posted to auth/login, holding an email and captcha.
 */
package com.seltaren.android.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequestDto(
    val email: String,
    val captcha: String
)
