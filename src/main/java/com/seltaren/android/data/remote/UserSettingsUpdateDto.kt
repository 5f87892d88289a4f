/*
 * Describes a settings change for kotlinx.serialization, mapping four properties to snake_case
 * wire keys while theme keeps its own name.
 */
package com.seltaren.android.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a caller may pass any subset of them.
 */
@Serializable
data class UserSettingsUpdateDto(
    @SerialName("app_lang") val appLang: String? = null,
    @SerialName("app_second_subtitle") val appSecondSubtitle: String? = null,
    @SerialName("app_target_lang") val appTargetLang: String? = null,
    @SerialName("sub_font_size") val subFontSize: String? = null,
    val theme: String? = null
)
