package com.seltaren.android.data.local

import com.seltaren.android.data.remote.ApiClient
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer

/**
 * JSON files in [dir], one value per file name. All file work runs on the IO dispatcher.
 */
class JsonFileStore(private val dir: File) {

    /** The stored value, or null when the file is missing or can't be decoded. */
    suspend fun <T> read(name: String, serializer: KSerializer<T>): T? = withContext(Dispatchers.IO) {
        val file = File(dir, name)
        if (!file.isFile) return@withContext null
        runCatching { ApiClient.json.decodeFromString(serializer, file.readText()) }.getOrNull()
    }

    /**
     * Writes a temp file and renames it over the old one, so a crash mid-write leaves the previous
     * file whole instead of a truncated one.
     */
    suspend fun <T> write(name: String, serializer: KSerializer<T>, value: T) {
        withContext(Dispatchers.IO) {
            dir.mkdirs()
            val temp = File.createTempFile(name, ".tmp", dir)
            try {
                temp.writeText(ApiClient.json.encodeToString(serializer, value))
                if (!temp.renameTo(File(dir, name))) throw IOException("Cannot replace $name")
            } finally {
                temp.delete()
            }
        }
    }

    suspend fun delete(name: String): Boolean = withContext(Dispatchers.IO) { File(dir, name).delete() }

    suspend fun exists(name: String): Boolean = withContext(Dispatchers.IO) { File(dir, name).isFile }
}
