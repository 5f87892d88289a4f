/*
 * Models an audio result decoded with kotlinx.serialization, with an optional nested YtInfoDto
 * under the video_info key.
 */
package com.seltaren.android.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Text fields default to an empty string and videoInfo to null, so missing keys still decode.
 */
@Serializable
data class YtAudioDto(
    val status: String = "",
    val title: String = "",
    val url: String = "",
    @SerialName("content_type") val contentType: String = "",
    @SerialName("video_info") val videoInfo: YtInfoDto? = null
)
