package com.seltaren.android.domain.model

import kotlinx.serialization.Serializable

/**
 * One timed subtitle line; indexOf treats endMs as exclusive. Reading, translations and words may
 * be missing from serialized input and then default to empty.
 */
@Serializable
data class SubtitleItem(
    val startMs: Long,
    val endMs: Long,
    // Primary display text.
    val text: String,
    // Japanese reading.
    val reading: String = "",
    // Subtitle translations keyed by target-language code.
    val translations: Map<String, String> = emptyMap(),
    // Word-level alignment to the audio.
    val words: List<WordTiming> = emptyList(),
) {
    /** Subtitle translation for [language], falling back to the catalog's fallback key.
     * null when no usable translation is offered. */
    fun translationFor(language: String): String? =
        translations[language] ?: translations[LanguageCatalog.fallbackKey(language)]
}
