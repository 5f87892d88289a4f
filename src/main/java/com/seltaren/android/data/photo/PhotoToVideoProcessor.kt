package com.seltaren.android.data.photo

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import com.seltaren.android.data.repository.VideoRepository
import com.seltaren.android.domain.model.SubtitleItem
import com.seltaren.android.domain.model.SubtitleTrack
import com.seltaren.android.domain.model.VideoItem
import com.seltaren.android.domain.model.WordTiming
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Turns a single photo of text into a playable lesson:
 *
 *   1. OCR [ImageTextRecognizer] pulls the text off the image.
 *   2. [SpeechSynthesizer] reads it into a WAV.
 *   3. [ImageAudioVideoComposer] turns image + WAV into an MP4.
 *   4. That MP4 plus a synthesized subtitle track (the OCR text segmented into
 *      timed lines by video duration) is stored via [VideoRepository.addGeneratedVideo].
 *
 * Progress is reported through `onStage` so the UI can show step-by-step status.
 */
class PhotoToVideoProcessor(
    private val recognizer: ImageTextRecognizer,
    private val speech: SpeechSynthesizer,
    private val composer: ImageAudioVideoComposer,
    private val repository: VideoRepository,
    private val cacheDir: File,
    private val outputDir: File,
) {
    /** Run the full pipeline. [language] is an app language code (or "auto"). */
    suspend fun process(
        bitmap: Bitmap,
        language: String,
        title: String,
        onStage: (PhotoStage) -> Unit,
    ): Result<VideoItem> = try {
        onStage(PhotoStage.RECOGNIZING)
        val recognized = recognizer.recognize(bitmap).trim()
        // This throws and is turned into a failed Result below, before any file is written.
        if (recognized.isBlank()) error("No text found in the photo")
        val spoken = if (language == "auto") detectLanguage(recognized) else language

        onStage(PhotoStage.SPEAKING)
        cacheDir.mkdirs()
        val wav = File(cacheDir, "speech-${UUID.randomUUID()}.wav")
        speech.synthesize(recognized, spoken, wav)

        onStage(PhotoStage.COMPOSING)
        outputDir.mkdirs()
        val video = File(outputDir, "${UUID.randomUUID()}.mp4")
        try {
            composer.compose(bitmap, wav, video)
        } finally {
            wav.delete() // only the composed video is kept
        }

        onStage(PhotoStage.SAVING)
        val durationMs = readDuration(video)
        val videoId = UUID.randomUUID().toString()
        val track = buildTrack(
            videoId = videoId,
            text = recognized,
            durationMs = durationMs,
            language = spoken,
        )
        val resolvedTitle = title.ifBlank { "Photo lesson" }
        val item = repository.addGeneratedVideo(
            file = video,
            title = resolvedTitle,
            language = spoken,
            track = track,
        )
        onStage(PhotoStage.DONE)
        Result.success(item)
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of becoming a failed result.
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /**
     * Any failure while reading metadata becomes 0, which buildTrack raises to one second.
     */
    private fun readDuration(file: File): Long = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } finally {
            retriever.release()
        }
    }.getOrDefault(0L)

    /**
     * Segments [text] into lines and distributes them across [durationMs] so each
     * line gets a timed window. CJK text is split into per-character tokens for
     * word-level highlighting; other text is split on whitespace.
     */
    private fun buildTrack(videoId: String, text: String, durationMs: Long, language: String): SubtitleTrack {
        // Floored at one second so a zero duration from readDuration still gives every line a
        // non-empty window. For example, 0 becomes 1000, and three sentences get 333 ms each.
        val duration = durationMs.coerceAtLeast(1000)
        val sentences = splitSentences(text)
        val per = (duration / sentences.size.coerceAtLeast(1))
        val items = sentences.mapIndexed { i, sentence ->
            val begin = i * per
            // The last line runs to the full duration to absorb the integer-division remainder.
            // With 1000 ms and three lines, the last window is 666..1000 instead of 666..999.
            val end = if (i == sentences.lastIndex) duration else begin + per
            val words = tokens(sentence)
            // Words split the line window evenly and any remainder is dropped. A 334 ms window
            // with three words gives 111 ms each, so the last word ends at begin + 333.
            val wordSpan = (end - begin) / words.size.coerceAtLeast(1)
            val timings = words.mapIndexed { wi, w ->
                WordTiming(
                    text = w,
                    startMs = begin + wi * wordSpan,
                    endMs = begin + (wi + 1) * wordSpan,
                )
            }
            SubtitleItem(startMs = begin, endMs = end, text = sentence, words = timings)
        }
        return SubtitleTrack(
            videoId = videoId,
            sourceLanguage = language,
            engine = "ocr",
            generatedAt = System.currentTimeMillis(),
            items = items,
        )
    }

    private fun splitSentences(text: String): List<String> {
        val lines = text.split('\n').map { it.trim() }.filter { it.isNotBlank() }
        val out = mutableListOf<String>()
        for (line in lines) {
            val parts = Regex("(?<=[。！？!?\\.])\\s*").split(line).map { it.trim() }.filter { it.isNotBlank() }
            if (parts.isEmpty()) out += line else out += parts
        }
        // Only reached if every line is blank. Either way, at least one sentence comes back, so
        // the division by sentence count is safe.
        return out.ifEmpty { listOf(text.trim()) }
    }

    private fun tokens(text: String): List<String> {
        // If the line contains CJK, split per-character; else per-whitespace word.
        val hasCjk = text.any { it.code in 0x4E00..0x9FFF || it.code in 0x3040..0x30FF }
        return if (hasCjk) {
            // Punctuation gets no timing slot. A CJK line made only of punctuation yields no
            // tokens, which the coerceAtLeast(1) on the word span tolerates.
            text.filter { !it.isWhitespace() && it !in "。，、！？!?.," }.map { it.toString() }
        } else {
            text.split(Regex("\\s+")).filter { it.isNotBlank() }
        }
    }

    private fun detectLanguage(text: String): String {
        // Kana is checked before Han because Japanese text also uses Han ideographs. Text with
        // only Han characters is classed as zh-CN.
        val hasJa = text.any { it.code in 0x3040..0x30FF }
        if (hasJa) return "ja"
        val hasZh = text.any { it.code in 0x4E00..0x9FFF }
        if (hasZh) return "zh-CN"
        return "en"
    }
}
