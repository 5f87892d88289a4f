package com.seltaren.android.data.cloud

import android.content.Context
import android.net.Uri
import com.seltaren.android.domain.model.SubtitleItem
import com.seltaren.android.domain.model.SubtitleTrack
import com.seltaren.android.domain.model.WordTiming
import java.io.File
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Cloud subtitles: audio out of the video, up to COS, through ASR, translated into each target
 * language and, for Japanese, given readings. Both entry points return a failed Result on any
 * error, so the repositories can fall back to the demo engine.
 *
 * DONE is not reported here: the repositories report it once the track is stored.
 */
class CloudPipeline(
    // Not used here: the extractor, which is what reads the video, holds its own context.
    @Suppress("UNUSED_PARAMETER") appContext: Context,
    private val audioExtractor: AudioExtractor,
    private val cosUploader: CosUploader,
    private val asrProvider: AsrProvider,
    private val translationProvider: TranslationProvider,
    private val readingService: ReadingService,
    private val cacheDir: File,
) {
    // The engine names the ASR vendor; the AsrProvider interface does not carry it.
    private val engine: String = when (asrProvider) {
        is AliyunAsrProvider -> AsrVendor.ALIYUN.name.lowercase()
        is TencentAsrProvider -> AsrVendor.TENCENT.name.lowercase()
        else -> asrProvider.javaClass.simpleName
    }

    /** Subtitles for a local video: its audio (at most [maxAudioMs]) is extracted and uploaded. */
    suspend fun process(
        videoId: String,
        uri: Uri,
        sourceLanguage: String,
        targetLanguages: List<String>,
        maxAudioMs: Long,
        onStage: (PipelineStage) -> Unit,
    ): Result<SubtitleTrack> = catching {
        cacheDir.mkdirs()
        val audio = File(cacheDir, "$videoId-${UUID.randomUUID()}.m4a")
        try {
            onStage(PipelineStage.EXTRACTING_AUDIO)
            audioExtractor.extract(uri, audio, maxAudioMs)
            onStage(PipelineStage.UPLOADING_AUDIO)
            val audioUrl = cosUploader.upload(audio, "audio/${audio.name}")
            recognize(videoId, audioUrl, sourceLanguage, targetLanguages, onStage)
        } finally {
            audio.delete()
        }
    }

    /** Subtitles for audio the ASR service can fetch itself (a resolved YouTube stream). */
    suspend fun processRemoteAudio(
        videoId: String,
        audioUrl: String,
        sourceLanguage: String,
        targets: List<String>,
        onStage: (PipelineStage) -> Unit,
    ): Result<SubtitleTrack> = catching {
        recognize(videoId, audioUrl, sourceLanguage, targets, onStage)
    }

    private suspend fun recognize(
        videoId: String,
        audioUrl: String,
        sourceLanguage: String,
        targets: List<String>,
        onStage: (PipelineStage) -> Unit,
    ): SubtitleTrack {
        onStage(PipelineStage.RECOGNIZING)
        val asr = asrProvider.transcribe(audioUrl, sourceLanguage.ifBlank { null })
        val language = asr.language.ifBlank { sourceLanguage }
        var items = asr.sentences.map { sentence ->
            SubtitleItem(
                startMs = sentence.startMs,
                endMs = sentence.endMs,
                text = sentence.text,
                words = sentence.words.map { WordTiming(text = it.text, startMs = it.startMs, endMs = it.endMs) },
            )
        }

        onStage(PipelineStage.TRANSLATING)
        val lines = items.map { it.text }
        // One batch per language; keyed by the requested code, which SubtitleItem.translationFor
        // looks up.
        val translations = targets.distinct().filter { it != language }.associateWith { target ->
            translationProvider.translate(lines, language, target).also {
                check(it.size == lines.size) { "Translation to $target returned ${it.size} of ${lines.size} lines" }
            }
        }
        items = items.mapIndexed { i, item ->
            item.copy(translations = translations.mapValues { (_, translated) -> translated[i] })
        }

        onStage(PipelineStage.PRONOUNCING)
        if (language == "ja") {
            // Best effort: a line whose reading fails keeps empty readings.
            items = items.map { item ->
                val reading = readingService.reading(item.text, item.words.map { it.text }) ?: return@map item
                item.copy(
                    reading = reading.sentenceReading,
                    words = item.words.map { it.copy(reading = reading.wordReadings[it.text].orEmpty()) },
                )
            }
        }

        return SubtitleTrack(
            videoId = videoId,
            sourceLanguage = language,
            engine = engine,
            generatedAt = System.currentTimeMillis(),
            items = items,
        )
    }

    /** Any failure becomes a failed Result, except cancellation, which must reach the caller. */
    private inline fun catching(block: () -> SubtitleTrack): Result<SubtitleTrack> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
