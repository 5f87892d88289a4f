package com.seltaren.android.data.cloud

/**
 * A finished transcript. [language] is the language the providers report (their hint, "" when
 * none was given).
 */
data class AsrResult(
    val language: String,
    val sentences: List<AsrSentence>,
)
