/*
 * Immutable player screen state; a computed property resolves the current sentence from the track
 * and subtitle index.
 */
package com.seltaren.android.ui.player

import com.seltaren.android.domain.model.AppSettings
import com.seltaren.android.domain.model.SubtitleItem
import com.seltaren.android.domain.model.SubtitleTrack
import com.seltaren.android.domain.model.VideoItem

/**
 * Both indices default to -1, which matches no item.
 */
data class PlayerUiState(
    val loading: Boolean = true,
    val error: Int? = null,
    val video: VideoItem? = null,
    val track: SubtitleTrack? = null,
    val subtitleIndex: Int = -1,
    val wordIndex: Int = -1,
    val selected: SelectedWord? = null,
    val settings: AppSettings = AppSettings(),
    val regenerating: Boolean = false
) {
    /**
     * Null when there is no track or the index is out of range, including -1, since getOrNull
     * never throws.
     */
    val currentSentence: SubtitleItem?
        get() = track?.items?.getOrNull(subtitleIndex)
}
