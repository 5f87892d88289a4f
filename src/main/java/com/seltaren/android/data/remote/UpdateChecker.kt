package com.seltaren.android.data.remote

import com.seltaren.android.BuildConfig
import com.seltaren.android.domain.model.UpdateInfo
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads the update feed: one [UpdateInfo] JSON document at BuildConfig.UPDATE_URL.
 */
class UpdateChecker(
    private val client: OkHttpClient,
    private val json: Json,
) {
    /** The newest published version; throws IOException when the feed can't be read. */
    suspend fun latest(): UpdateInfo = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(BuildConfig.UPDATE_URL).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Update feed answered HTTP ${response.code}")
            json.decodeFromString(UpdateInfo.serializer(), response.body.string())
        }
    }
}
