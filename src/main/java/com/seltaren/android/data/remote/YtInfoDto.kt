/*
 * Describes video metadata decoded from JSON, mapping two snake_case keys onto camelCase
 * properties.
 */
package com.seltaren.android.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing title or author decode as empty strings, and missing length or views decode as null.
 */
@Serializable
data class YtInfoDto(
    val title: String = "",
    val author: String = "",
    @SerialName("video_length") val videoLength: String? = null,
    @SerialName("number_of_views") val views: Long? = null
)
