package com.seltaren.android.data.cloud

/**
 * sentenceReading is "" when the service reply has no katakana field.
 */
data class ReadingResult(
    // Whole-sentence reading in hiragana.
    val sentenceReading: String,
    // Word surface -> hiragana reading.
    val wordReadings: Map<String, String>
)
