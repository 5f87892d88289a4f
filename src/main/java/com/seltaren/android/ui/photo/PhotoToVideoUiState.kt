/*
 * Immutable snapshot of the photo-to-video screen: whether a job is running, its stage, the
 * recognized text, an error string resource and the created video's id.
 */
package com.seltaren.android.ui.photo

import androidx.annotation.StringRes
import com.seltaren.android.data.photo.PhotoStage

data class PhotoToVideoUiState(
    val processing: Boolean = false,
    /** 現在進行中の段階（進捗表示に使う）。 */
    val stage: PhotoStage? = null,
    val recognizedText: String = "",
    /** 表示するエラーメッセージ（なければ null）。 */
    @StringRes val error: Int? = null,
    /** 作成に成功した動画の id。 */
    val createdVideoId: String? = null,
)
