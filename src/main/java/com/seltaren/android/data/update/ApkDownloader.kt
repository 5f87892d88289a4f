package com.seltaren.android.data.update

import android.content.Context
import com.seltaren.android.domain.model.UpdateInfo
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads an update APK into cacheDir/updates, the folder the manifest's FileProvider shares with
 * the system installer.
 */
class ApkDownloader(
    context: Context,
    private val client: OkHttpClient,
) {
    private val dir = File(context.cacheDir, "updates")

    /**
     * Downloads [info].url, reporting progress in 0..1 (from Content-Length, else the feed's
     * sizeBytes; none when both are unknown). When the feed gives a sha256 the file must match it.
     * Any failure, a mismatch included, deletes the partial file and throws.
     */
    suspend fun download(info: UpdateInfo, onProgress: (Float) -> Unit): File = withContext(Dispatchers.IO) {
        dir.mkdirs()
        val file = File(dir, "seltaren-${info.versionCode}.apk")
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            client.newCall(Request.Builder().url(info.url).build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("APK download answered HTTP ${response.code}")
                val total = response.body.contentLength().takeIf { it > 0 } ?: info.sizeBytes
                response.body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var done = 0L
                        while (true) {
                            ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            done += read
                            if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
            }
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (info.sha256.isNotBlank() && !actual.equals(info.sha256.trim(), ignoreCase = true)) {
                throw IOException("APK checksum mismatch")
            }
            file
        } catch (e: Throwable) {
            file.delete()
            throw e
        }
    }
}
