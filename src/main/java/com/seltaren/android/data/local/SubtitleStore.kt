/*
 * Caches SubtitleTrack objects in a subtitles directory under filesDir, with JsonFileStore
 * handling the I/O. Each file is named after the video id, and save takes that id from
 * track.videoId, so load, exists and delete reach the same file.
 */
package com.seltaren.android.data.local

import com.seltaren.android.domain.model.SubtitleTrack

import java.io.File

/**
 * On-disk subtitle cache. One JSON file per video.
 */
class SubtitleStore(filesDir: File) {
    private val store = JsonFileStore(File(filesDir, "subtitles"))

    suspend fun load(videoId: String): SubtitleTrack? =
        store.read("$videoId.json", SubtitleTrack.serializer())

    suspend fun save(track: SubtitleTrack) {
        store.write("${track.videoId}.json", SubtitleTrack.serializer(), track)
    }

    suspend fun delete(videoId: String) {
        store.delete("$videoId.json")
    }

    suspend fun exists(videoId: String): Boolean = store.exists("$videoId.json")
}
