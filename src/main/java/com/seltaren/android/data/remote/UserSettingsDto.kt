package com.seltaren.android.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults are used for fields missing from the serialized form.
 */
@Serializable
data class UserSettingsDto(
    @SerialName("app_lang") val appLang: String = "en",
    @SerialName("app_second_subtitle") val appSecondSubtitle: String = "en",
    @SerialName("app_target_lang") val appTargetLang: String = "en",
    @SerialName("sub_font_size") val subFontSize: String = "regular",
    @SerialName("theme") val theme: String = "system",
)
