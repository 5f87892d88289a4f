package com.seltaren.android.ui.update

import com.seltaren.android.BuildConfig
import com.seltaren.android.domain.model.UpdateInfo
import java.io.File

/** アップデート の UI 状態。チェック／発見／ダウンロードを内包する。 */
data class UpdateUiState(
    val currentVersion: String = BuildConfig.VERSION_NAME,
    val checking: Boolean = false,
    val available: UpdateInfo? = null,
    val message: UpdateMessage? = null,
    val downloading: Boolean = false,
    val progress: Float = 0f,
    val downloadedApk: File? = null,
    val downloadFailed: Boolean = false,
)
