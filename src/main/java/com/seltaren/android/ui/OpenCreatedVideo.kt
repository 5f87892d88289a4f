package com.seltaren.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue

/**
 * Opens the player for a newly created video once. The view models keep createdVideoId set, so the
 * saved id keeps the player from reopening on the way back.
 */
@Composable
internal fun OpenCreatedVideo(videoId: String?, onNavigate: (String) -> Unit) {
    var opened by rememberSaveable { mutableStateOf<String?>(null) }
    LaunchedEffect(videoId) {
        if (videoId != null && videoId != opened) {
            opened = videoId
            onNavigate(Routes.player(videoId))
        }
    }
}
