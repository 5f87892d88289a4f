/*
 * Manages a per-session video library and produces a subtitle track for each video. Importing
 * reads the title and duration from the content URI, stores a PENDING item, checks sign-in and
 * quota when a cloud pipeline exists, then calls prepareSubtitles. prepareSubtitles tries cloud
 * recognition first and otherwise uses the offline engine, saves the track, and re-stores the item
 * as READY. Library reads and writes are keyed by the current session, so a session change between
 * calls switches which library is used. Blocking IO runs on Dispatchers.IO.
 */
package com.seltaren.android.data.repository

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns

import com.seltaren.android.data.cloud.CloudPipeline
import com.seltaren.android.data.cloud.PipelineStage
import com.seltaren.android.data.local.SessionStore
import com.seltaren.android.data.local.SettingsStore
import com.seltaren.android.data.local.SubtitleStore
import com.seltaren.android.data.local.VideoLibraryStore
import com.seltaren.android.domain.model.SubtitleTrack
import com.seltaren.android.domain.model.VideoItem
import com.seltaren.android.domain.model.VideoStatus
import com.seltaren.android.domain.pipeline.DemoSubtitleEngine
import com.seltaren.android.domain.pipeline.QuotaBlockReason
import com.seltaren.android.domain.pipeline.QuotaDecision
import com.seltaren.android.domain.pipeline.QuotaGate

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * Repository for the video library + subtitle pipeline.
 *
 * Cloud recognition is used when a cloud pipeline is configured and the user is
 * signed in, limited by the quota. Otherwise subtitles come from the offline
 * [DemoSubtitleEngine].
 */
class VideoRepository(
    private val context: Context,
    private val library: VideoLibraryStore,
    private val subtitleStore: SubtitleStore,
    private val sessionStore: SessionStore,
    private val settingsStore: SettingsStore,
    private val engine: DemoSubtitleEngine,
    private val cloudPipeline: CloudPipeline?,
    private val authRepository: AuthRepository,
    private val quotaGate: QuotaGate,
) {
    /**
     * Returns the library for whichever session is current when called.
     */
    suspend fun videos(): List<VideoItem> = library.list(sessionStore.current())

    suspend fun video(id: String): VideoItem? = library.get(sessionStore.current(), id)

    /**
     * Not scoped by session; subtitles are keyed only by video id.
     */
    suspend fun subtitles(videoId: String): SubtitleTrack? = subtitleStore.load(videoId)

    /**
     * Import: record the video, then run the pipeline ([onStage] reports
     * progress). Returns the ready item on success, or a failure if the video
     * could not be imported or recognized.
     */
    suspend fun importVideo(
        uri: Uri,
        onStage: (PipelineStage) -> Unit = {},
    ): Result<VideoItem> = withContext(Dispatchers.IO) {
        // Any exception, including error(...) calls below, becomes Result.failure with that
        // message, so callers get a failure instead of a throw.
        runCatching {
            // Failing to take a persistable grant is ignored, so import proceeds; the URI may then
            // not stay readable after a restart.
            runCatching {
                context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            val title = readDisplayName(uri)
            val durationMs = readDuration(uri)
            val pending = VideoItem(
                id = UUID.randomUUID().toString(),
                title = title,
                uri = uri.toString(),
                durationMs = durationMs,
                addedAt = System.currentTimeMillis(),
                status = VideoStatus.PENDING,
                sourceLanguage = DemoSubtitleEngine.detectLanguage(title),
            )
            // Stored before the quota check, so a blocked import still leaves this PENDING item in
            // the library.
            library.upsert(sessionStore.current(), pending)
            if (cloudPipeline != null) {
                val session = sessionStore.current()
                if (!session.isLoggedIn) error("Sign in to recognize videos")
                val profile = authRepository.profile().getOrNull()
                val status = authRepository.subscription().getOrNull()
                val subscribed = status?.isSubscribed == true
                // Decides whether import may proceed at all; cloudTrack evaluates the quota again
                // to find the allowed audio length.
                val decision = quotaGate.evaluate(session, profile, subscribed, durationMs)
                if (decision is QuotaDecision.Blocked) {
                    error(
                        when (decision.reason) {
                            QuotaBlockReason.NOT_LOGGED_IN -> "Sign in to recognize videos"
                            QuotaBlockReason.EXHAUSTED -> "No subtitle minutes left"
                        },
                    )
                }
                // Any decision other than Blocked goes on to recognition.
            }
            // The subtitle work runs inside the outer runCatching, so any exception it throws also
            // becomes a failure result.
            prepareSubtitles(pending, onStage)
        }
    }

    /** Generate subtitles for an already-recorded video. Returns the ready item. */
    suspend fun prepareSubtitles(
        video: VideoItem,
        onStage: (PipelineStage) -> Unit = {},
    ): VideoItem = withContext(Dispatchers.IO) {
        // A null cloud result selects the offline engine, reported as PRONOUNCING.
        val track = cloudTrack(video, onStage)
            ?: run {
                onStage(PipelineStage.PRONOUNCING)
                engine.generate(
                    videoId = video.id,
                    durationMs = video.durationMs,
                    language = video.sourceLanguage,
                )
            }
        // The track is saved before the item is marked READY, so a READY item from this path has a
        // stored track.
        subtitleStore.save(track)
        val ready = video.copy(status = VideoStatus.READY)
        library.upsert(sessionStore.current(), ready)
        // DONE is reported only after both stores are written.
        onStage(PipelineStage.DONE)
        ready
    }

    /** Cloud recognition limited by the quota, or null if unavailable (caller falls back to demo). */
    private suspend fun cloudTrack(
        video: VideoItem,
        onStage: (PipelineStage) -> Unit,
    ): SubtitleTrack? {
        // Returns null without work when no pipeline is configured or the user is signed out,
        // which makes the caller use the offline engine.
        val pipeline = cloudPipeline ?: return null
        if (!sessionStore.current().isLoggedIn) return null
        val settings = settingsStore.settings.first()
        // Second language comes first; distinct drops a repeat, e.g. ["en", "en"] becomes ["en"].
        val languages = listOf(settings.secondSubtitleLanguage, settings.targetLanguage).distinct()
        val profile = authRepository.profile().getOrNull()
        val status = authRepository.subscription().getOrNull()
        val subscribed = status?.isSubscribed == true
        val decision = quotaGate.evaluate(sessionStore.current(), profile, subscribed, video.durationMs)
        // Only a Truncated decision caps the audio, e.g. allowedMs 60000 limits processing to the
        // first minute; every other decision passes no limit.
        val maxAudioMs = if (decision is QuotaDecision.Truncated) decision.allowedMs else Long.MAX_VALUE
        // A failed pipeline result becomes null, so a cloud error falls back to the offline engine
        // instead of failing.
        return pipeline.process(
            videoId = video.id,
            uri = Uri.parse(video.uri),
            sourceLanguage = video.sourceLanguage,
            targetLanguages = languages,
            maxAudioMs = maxAudioMs,
            onStage = onStage,
        ).getOrNull()
    }

    /**
     * Register a video whose subtitles are already generated. Stored as ready
     * with the given track (no subtitle engine).
     */
    suspend fun addGeneratedVideo(
        file: File,
        title: String,
        language: String,
        track: SubtitleTrack,
    ): VideoItem = withContext(Dispatchers.IO) {
        // Duration is 0 when the file can't be probed or lacks a numeric duration.
        val durationMs = runCatching {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.absolutePath)
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull() ?: 0L
            } finally {
                retriever.release()
            }
        }.getOrDefault(0L)
        // The item id is taken from the track, so the item and its stored subtitles share one key.
        val item = VideoItem(
            id = track.videoId,
            title = title,
            uri = Uri.fromFile(file).toString(),
            durationMs = durationMs,
            addedAt = System.currentTimeMillis(),
            status = VideoStatus.READY,
            sourceLanguage = language,
        )
        library.upsert(sessionStore.current(), item)
        subtitleStore.save(track.copy(videoId = item.id))
        item
    }

    /**
     * Removes the library entry, then its subtitles, then the read grant.
     */
    suspend fun delete(video: VideoItem) {
        withContext<Unit>(Dispatchers.IO) {
            library.delete(sessionStore.current(), video.id)
            subtitleStore.delete(video.id)
            // Releasing is best effort; a URI without a persisted grant, such as a file URI,
            // throws and is ignored.
            runCatching {
                context.contentResolver.releasePersistableUriPermission(
                    Uri.parse(video.uri),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
        }
    }

    /** Display name from SAF metadata, falling back to the URI segment. */
    private fun readDisplayName(uri: Uri): String {
        // e.g. a segment "primary:Movies/a.mp4" yields "a.mp4".
        val fallback = uri.lastPathSegment?.substringAfterLast('/') ?: "video"
        val fromResolver = runCatching {
            context.contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
        }.getOrNull()
        // Drops only the last extension: "clip.final.mp4" becomes "clip.final", and a name like
        // ".mp4" becomes blank and so "video".
        return (fromResolver ?: fallback).substringBeforeLast('.').ifBlank { "video" }
    }

    /** Probe duration with MediaMetadataRetriever; 0 on failure. */
    private fun readDuration(uri: Uri): Long = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            // The duration is a millisecond string; a missing or non-numeric value gives 0.
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
        } finally {
            retriever.release()
        }
    }.getOrDefault(0L)
}
