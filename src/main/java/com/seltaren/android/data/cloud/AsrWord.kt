package com.seltaren.android.data.cloud

/**
 * One recognised word with its timing in milliseconds.
 */
data class AsrWord(
    val text: String,
    val startMs: Long,
    val endMs: Long,
)
