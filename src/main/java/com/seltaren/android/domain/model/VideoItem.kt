package com.seltaren.android.domain.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding. durationMinutes has no backing field, so it is
 * not serialized; 60,001 ms gives 2, 0 gives 0.
 */
@Serializable
data class VideoItem(
    val id: String,
    val title: String,
    val uri: String,
    val durationMs: Long = 0L,
    val addedAt: Long = 0L,
    val status: VideoStatus = VideoStatus.PENDING,
    /** Language code of the video's spoken language. */
    val sourceLanguage: String = "ja",
    val kind: VideoKind = VideoKind.LOCAL,
    /** YouTube video id, if any. */
    val youtubeId: String? = null,
    /** Audio stream URL, if any. */
    val audioUrl: String? = null,
) {
    /** Duration rounded up to whole minutes. */
    val durationMinutes: Int get() = ((durationMs + 59_999) / 60_000).toInt()
}
