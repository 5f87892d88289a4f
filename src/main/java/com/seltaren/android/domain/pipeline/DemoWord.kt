package com.seltaren.android.domain.pipeline

/** 课文中的一个逐词采样（含注音、发音与双语释义）。 */
data class DemoWord(
    val text: String,
    val reading: String = "",
    val pronunciation: String = "",
    val en: String,
    val zh: String,
)
