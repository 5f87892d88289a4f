/*
 * Serializable record of one word's text and millisecond start and end times, with optional
 * reading, pronunciation and translations.
 */
package com.seltaren.android.domain.model

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when kotlinx.serialization decodes input.
 */
@Serializable
data class WordTiming(
    val text: String,
    val startMs: Long,
    val endMs: Long,
    val reading: String = "",
    val pronunciation: String = "",
    val translations: Map<String, String> = emptyMap(),
)
