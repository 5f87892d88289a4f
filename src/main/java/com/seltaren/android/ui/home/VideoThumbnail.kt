/*
 * Supplies a Compose thumbnail for a video. The image is loaded on the IO dispatcher, and results
 * are shared through an in-memory cache keyed by video id. On a cache miss, loadThumbnail either
 * downloads a YouTube image with the shared HTTP client or extracts a frame from a local URI.
 */
package com.seltaren.android.ui.home

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.seltaren.android.domain.model.VideoItem
import com.seltaren.android.domain.model.VideoKind
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

private val thumbnailClient = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .build()

/**
 * Holds at most 24 bitmaps, counted per entry, and evicts the least recently used one. Failed
 * loads are never stored, so they are tried again later.
 */
private val thumbnailCache = LruCache<String, Bitmap>(24)

/**
 * Loads a thumbnail for [video]: YouTube videos from the public CDN
 * img.youtube.com ("hqdefault"), local videos via
 * MediaMetadataRetriever. null while loading or if unavailable.
 */
@Composable
fun rememberVideoThumbnail(video: VideoItem): Bitmap? {
    val context = LocalContext.current
    // Keyed by id, so a new video starts from its own cached bitmap or null rather than the
    // previous video's image.
    val bitmap = remember(video.id) { mutableStateOf(thumbnailCache.get(video.id)) }

    LaunchedEffect(video.id) {
        // A cache hit skips the network or decode work entirely.
        if (bitmap.value != null) return@LaunchedEffect
        val loaded = withContext(Dispatchers.IO) { loadThumbnail(context, video) }
        if (loaded != null) {
            thumbnailCache.put(video.id, loaded)
            bitmap.value = loaded
        }
    }
    return bitmap.value
}

// Any failure while loading yields null.
private fun loadThumbnail(context: Context, video: VideoItem): Bitmap? = runCatching {
    if (video.kind == VideoKind.YOUTUBE && !video.youtubeId.isNullOrBlank()) {
        val url = "https://img.youtube.com/vi/${video.youtubeId}/hqdefault.jpg"
        thumbnailClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (resp.isSuccessful) BitmapFactory.decodeStream(resp.body.byteStream()) else null
        }
    } else {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, Uri.parse(video.uri))
            retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
        } finally {
            // Released in finally so the retriever is freed even when setDataSource throws;
            // runCatching then turns that throw into null.
            retriever.release()
        }
    }
}.getOrNull()
