/*
 * Gives the three kinds a VideoItem can have; VideoItem defaults to LOCAL.
 */
package com.seltaren.android.domain.model

enum class VideoKind { LOCAL, YOUTUBE, PHOTO }
