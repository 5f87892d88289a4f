package com.seltaren.android.ui.home

import com.seltaren.android.data.cloud.PipelineStage
import com.seltaren.android.domain.model.Session
import com.seltaren.android.domain.model.VideoItem

/** State for the home (video library) screen. */
data class HomeUiState(
    val loading: Boolean = true,
    val videos: List<VideoItem> = emptyList(),
    val session: Session = Session(),
    val importing: Boolean = false,
    val stage: PipelineStage? = null,
    val error: Int? = null,
)
