package com.seltaren.android.data.local

import com.seltaren.android.domain.model.Session
import com.seltaren.android.domain.model.VideoItem
import java.io.File
import java.net.URLEncoder
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer

/**
 * The video libraries, one JSON file per account under filesDir/library; the guest
 * ([Session.GUEST_KEY]) has its own, so signing in or out switches lists.
 */
class VideoLibraryStore(filesDir: File) {
    private val store = JsonFileStore(File(filesDir, "library"))
    private val serializer = ListSerializer(VideoItem.serializer())

    // Upsert and delete read, change and write the whole file; the lock keeps two imports that
    // finish together from dropping each other's item.
    private val mutex = Mutex()

    /** Newest first. */
    suspend fun list(session: Session): List<VideoItem> =
        read(session).sortedByDescending { it.addedAt }

    suspend fun get(session: Session, id: String): VideoItem? = read(session).find { it.id == id }

    /** Replaces the item with the same id, or adds it. */
    suspend fun upsert(session: Session, item: VideoItem) {
        mutex.withLock {
            val items = read(session)
            val updated = if (items.any { it.id == item.id }) {
                items.map { if (it.id == item.id) item else it }
            } else {
                items + item
            }
            store.write(fileName(session), serializer, updated)
        }
    }

    suspend fun delete(session: Session, id: String) {
        mutex.withLock {
            store.write(fileName(session), serializer, read(session).filterNot { it.id == id })
        }
    }

    private suspend fun read(session: Session): List<VideoItem> =
        store.read(fileName(session), serializer).orEmpty()

    // The key is an e-mail address typed by the user; encoding it keeps a '/' from leaving the
    // folder.
    private fun fileName(session: Session): String =
        URLEncoder.encode(session.libraryKey, "UTF-8") + ".json"
}
