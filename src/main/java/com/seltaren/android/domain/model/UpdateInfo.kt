/*
 * Describes an available app update decoded with kotlinx.serialization; isNewerThan decides by
 * comparing versionCode alone, ignoring versionName.
 */
package com.seltaren.android.domain.model

import kotlinx.serialization.Serializable

/**
 * Defaults let a payload that omits any field still decode.
 */
@Serializable
data class UpdateInfo(
    val versionCode: Int = 0,
    val versionName: String = "",
    val url: String = "",
    val notes: String = "",
    val releasedAt: String = "",
    val sizeBytes: Long = 0L,
    /** 缺少此字段时解码为空串。 */
    val sha256: String = "",
) {
    /** 版本号大于给定的版本号时返回 true。 */
    fun isNewerThan(currentVersionCode: Int): Boolean = versionCode > currentVersionCode
}
