/*
 * Holds an access token decoded from snake_case JSON keys, with the token type defaulting to
 * bearer when the key is absent.
 */
package com.seltaren.android.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenDto(
    @SerialName("access_token")
    val accessToken: String,
    @SerialName("token_type")
    val tokenType: String = "bearer",
)
