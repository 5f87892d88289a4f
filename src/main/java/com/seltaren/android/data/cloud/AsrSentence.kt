package com.seltaren.android.data.cloud

/**
 * One recognised sentence; times are milliseconds from the start of the audio.
 */
data class AsrSentence(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val words: List<AsrWord>,
)
