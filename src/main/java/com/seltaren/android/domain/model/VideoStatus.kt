/*
 * Gives the four status values a VideoItem holds; VideoItem defaults to PENDING.
 */
package com.seltaren.android.domain.model

enum class VideoStatus { PENDING, PROCESSING, READY, FAILED }
