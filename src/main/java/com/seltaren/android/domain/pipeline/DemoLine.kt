/*
 * Pairs one sentence with its reading, translations and word breakdown.
 */
package com.seltaren.android.domain.pipeline

data class DemoLine(
    val text: String,
    val reading: String,
    val en: String,
    val zh: String,
    val words: List<DemoWord>,
)
