package com.seltaren.android.domain.model

import kotlinx.serialization.Serializable

/** A language option: display [name] and its [lang] code. */
@Serializable
data class LanguageOption(val name: String, val lang: String)
