/*
 * Checks the on-disk stores in a temporary folder. VideoLibraryStore keeps a separate list for
 * each account, or for the guest session, updates an entry with the same id in place, and lists
 * newest first by addedAt. JsonFileStore treats a missing or unparsable file as null rather than
 * an error, and a later write replaces the broken content.
 */
package com.seltaren.android.data.local

import com.seltaren.android.domain.model.Session
import com.seltaren.android.domain.model.VideoItem
import com.seltaren.android.domain.model.VideoStatus
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class LocalStoresTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * addedAt drives the listing order.
     */
    private fun item(id: String, addedAt: Long) = VideoItem(id = id, title = id, uri = "file:///$id.mp4", addedAt = addedAt)

    @Test
    fun eachAccountKeepsItsOwnLibrary_newestFirst() = runBlocking {
        val store = VideoLibraryStore(folder.root)
        val alice = Session("t", "Alice@Mail.com")
        val guest = Session()
        store.upsert(alice, item("a1", 1))
        store.upsert(alice, item("a2", 2))
        store.upsert(guest, item("g1", 3))
        // Upserting id a1 again replaces its entry, so the list keeps two items for this account.
        store.upsert(alice, item("a1", 1).copy(status = VideoStatus.READY))
        // The same account signed in again, its e-mail typed in another case.
        assertEquals(listOf("a2", "a1"), store.list(Session("t2", "alice@mail.com")).map { it.id })
        assertEquals(VideoStatus.READY, store.get(alice, "a1")?.status)
        assertEquals(listOf("g1"), store.list(guest).map { it.id })
        // A guest cannot see another account's item.
        assertNull(store.get(guest, "a1"))

        // Deleting touches only this account's library.
        store.delete(alice, "a2")
        assertEquals(listOf("a1"), store.list(alice).map { it.id })
        assertEquals(listOf("g1"), store.list(guest).map { it.id })
    }

    @Test
    fun missingOrBrokenFileReadsAsNull() = runBlocking {
        val store = JsonFileStore(folder.root)
        assertNull(store.read("none.json", String.serializer()))
        File(folder.root, "broken.json").writeText("{\"trunc")
        // Truncated JSON reads as null without throwing.
        assertNull(store.read("broken.json", String.serializer()))
        store.write("broken.json", String.serializer(), "whole")
        assertEquals("whole", store.read("broken.json", String.serializer()))
    }
}
