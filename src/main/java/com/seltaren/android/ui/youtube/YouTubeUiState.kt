/*
 * Immutable screen snapshot; message is a string resource id, or null.
 */
package com.seltaren.android.ui.youtube

data class YouTubeUiState(
    val url: String = "",
    val loading: Boolean = false,
    val signedIn: Boolean = false,
    val message: Int? = null,
    val createdVideoId: String? = null,
)
