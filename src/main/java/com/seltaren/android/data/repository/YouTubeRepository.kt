/*
 * Imports a YouTube link for a signed-in session. It fetches video info and audio through the API
 * and records a pending library item. It then builds a subtitle track with the cloud pipeline when
 * one is supplied and succeeds, and with the demo engine otherwise. The track is saved, the item
 * is stored again as READY, and progress goes to onStage, ending with DONE.
 */
package com.seltaren.android.data.repository

import com.seltaren.android.data.cloud.CloudPipeline
import com.seltaren.android.data.cloud.PipelineStage
import com.seltaren.android.data.local.SessionStore
import com.seltaren.android.data.local.SubtitleStore
import com.seltaren.android.data.local.VideoLibraryStore
import com.seltaren.android.data.remote.SeltarenApi
import com.seltaren.android.data.remote.apiCall
import com.seltaren.android.domain.model.VideoItem
import com.seltaren.android.domain.model.VideoKind
import com.seltaren.android.domain.model.VideoStatus
import com.seltaren.android.domain.pipeline.DemoSubtitleEngine
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves YouTube URLs to remote audio, then builds subtitles through the cloud
 * pipeline, falling back to the demo engine when that is unavailable or fails.
 */
class YouTubeRepository(
    private val api: SeltarenApi,
    private val library: VideoLibraryStore,
    private val subtitleStore: SubtitleStore,
    private val sessionStore: SessionStore,
    private val demoEngine: DemoSubtitleEngine,
    private val cloudPipeline: CloudPipeline?
) {
    suspend fun resolve(
        url: String,
        onStage: (PipelineStage) -> Unit = {}
    ): Result<VideoItem> = withContext(Dispatchers.IO) {
        // Any exception thrown below, including the blank-URL and sign-in checks, comes back as a
        // failed Result instead of propagating.
        runCatching {
            if (url.isBlank()) throw IllegalArgumentException("Paste a YouTube link")
            val session = sessionStore.current()
            if (!session.isLoggedIn) throw IllegalArgumentException("Sign in to import YouTube videos")

            // Info is optional: if this call fails, the title falls back and the duration becomes
            // 0.
            val info = apiCall { api.youtubeInfo(url) }.getOrNull()
            // An audio failure returns that failure straight from withContext, so nothing is
            // written to the library.
            val audio = apiCall { api.youtubeAudio(url) }.getOrElse { return@withContext Result.failure(it) }
            val title = audio.title.ifBlank { info?.title ?: "YouTube video" }
            val videoId = extractVideoId(url)
            // The length is read as seconds, so "212.5" gives 212500 ms, while a missing or
            // unparsable value gives 0.
            val durationMs = info?.videoLength?.toDoubleOrNull()?.let { (it * 1000).toLong() } ?: 0L

            val item = VideoItem(
                id = UUID.randomUUID().toString(),
                title = title,
                uri = "https://www.youtube.com/watch?v=$videoId",
                durationMs = durationMs,
                addedAt = System.currentTimeMillis(),
                status = VideoStatus.PENDING,
                sourceLanguage = DemoSubtitleEngine.detectLanguage(title),
                kind = VideoKind.YOUTUBE,
                youtubeId = videoId,
                audioUrl = audio.url
            )
            // The PENDING item is stored before subtitle work starts, and the session is read
            // again at each upsert.
            library.upsert(sessionStore.current(), item)

            // A null pipeline or a failed pipeline result both fall through to the demo engine, so
            // a track is always produced here.
            val track = cloudPipeline?.processRemoteAudio(
                videoId = item.id,
                audioUrl = audio.url,
                sourceLanguage = item.sourceLanguage,
                targets = listOf("zh-CN", "en"),
                onStage = onStage
            )?.getOrNull() ?: demoEngine.generate(item.id, item.durationMs, item.sourceLanguage)
            subtitleStore.save(track)

            val ready = item.copy(status = VideoStatus.READY)
            library.upsert(sessionStore.current(), ready)
            onStage(PipelineStage.DONE)
            ready
        }
    }

    /**
     * For example, "watch?v=abc&t=5" gives "abc", "youtu.be/xyz?si=1" gives "xyz", and other links
     * give their last path segment.
     */
    private fun extractVideoId(url: String): String = when {
        "v=" in url -> url.substringAfter("v=").substringBefore('&')
        "youtu.be/" in url -> url.substringAfter("youtu.be/").substringBefore('?')
        "/shorts/" in url -> url.substringAfter("/shorts/").substringBefore('?')
        else -> url.substringAfterLast('/')
    }
}
