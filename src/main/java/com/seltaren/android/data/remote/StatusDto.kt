/*
 * Status response, where a missing status field decodes as false.
 */
package com.seltaren.android.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class StatusDto(
    val status: Boolean = false
)
