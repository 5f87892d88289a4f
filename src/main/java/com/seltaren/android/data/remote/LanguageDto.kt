package com.seltaren.android.data.remote

import kotlinx.serialization.Serializable

/**
 * One entry of common/support_lang: a display name and a language code. LanguageRepository drops
 * blank codes and shows the code where the name is blank.
 */
@Serializable
data class LanguageDto(
    val name: String = "",
    val lang: String = "",
)
