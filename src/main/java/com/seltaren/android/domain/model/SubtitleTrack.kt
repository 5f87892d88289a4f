package com.seltaren.android.domain.model

import kotlinx.serialization.Serializable

/**
 * A complete subtitle track for one video.
 */
@Serializable
data class SubtitleTrack(
    val videoId: String,
    val sourceLanguage: String,
    val engine: String = "demo",
    val generatedAt: Long = 0,
    val items: List<SubtitleItem> = emptyList(),
) {
    /** Active subtitle at a given playback position (start inclusive, end exclusive), or null. */
    fun itemAt(positionMs: Long): SubtitleItem? =
        items.firstOrNull { positionMs >= it.startMs && positionMs < it.endMs }
}
