package com.seltaren.android.domain.model

/** Index of the subtitle line containing [positionMs], or -1 if between lines. */
fun SubtitleTrack.indexOf(positionMs: Long): Int =
    items.indexOfFirst { positionMs in it.startMs until it.endMs }
