package com.seltaren.android.data.photo

import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.Uri
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltaren.android.SeltarenApp
import com.seltaren.android.domain.model.VideoStatus
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(AndroidJUnit4::class)
class PhotoToVideoProcessorTest {
    private val app: SeltarenApp = ApplicationProvider.getApplicationContext()
    private val repository = app.container.videoRepository
    private val cacheDir = File(app.cacheDir, "photo")
    private val outputDir = File(app.filesDir, "videos")
    private val processor = PhotoToVideoProcessor(
        ImageTextRecognizer(),
        SpeechSynthesizer(app),
        ImageAudioVideoComposer(),
        repository,
        cacheDir,
        outputDir,
    )

    @Test
    fun photoOfPrintedTextBecomesReadyVideoWithTimedLines() = runBlocking {
        // The host's part. Robolectric's codecs hold 512 bytes a buffer: the video encoder gets room
        // for a whole frame.
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output -> output.put(input) },
        )
        val stages = mutableListOf<PhotoStage>()
        val run = async(Dispatchers.IO) {
            processor.process(photo("The quick brown fox.", "Jumps over the lazy dog."), "auto", "Fox") { stages += it }
        }
        // The speech engine comes up but cannot speak here, so the synthesizer writes silence.
        val tts = waitFor { ShadowTextToSpeech.getLastTextToSpeechInstance() }
        shadowOf(tts).simulateSynthesizeToFileResult(TextToSpeech.ERROR)
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        val video = run.await().getOrThrow()

        assertEquals(PhotoStage.entries, stages)
        assertEquals(VideoStatus.READY, repository.video(video.id)?.status)
        // "auto" is resolved from the text: the video and its track both carry the detected language.
        assertEquals(listOf("en", "en"), listOf(video.sourceLanguage, repository.subtitles(video.id)?.sourceLanguage))
        // Robolectric's codecs and muxer pass bytes through: the file is the 2 s of silence
        // (88,200 bytes of PCM) and whole 640x240 YUV frames enough to cover it.
        val frameBytes = 640 * 240 * 3 / 2
        val videoBytes = File(Uri.parse(video.uri).path!!).length() - 88_200
        assertTrue(videoBytes % frameBytes == 0L && videoBytes / frameBytes >= 2)
        val items = repository.subtitles(video.id)!!.items
        assertEquals(listOf("The quick brown fox.", "Jumps over the lazy dog."), items.map { it.text })
        assertEquals(listOf("The", "quick", "brown", "fox."), items[0].words.map { it.text })
        for (item in items) {
            // The words share out their line's window, one after another.
            assertEquals(item.startMs, item.words.first().startMs)
            item.words.zipWithNext { a, b -> assertEquals(a.endMs, b.startMs) }
            assertTrue(item.words.last().endMs in item.startMs + 1..item.endMs)
        }
    }

    @Test
    fun blankPhotoFailsWithoutLeavingFiles() = runBlocking {
        val result = processor.process(photo(), "en", "") {}

        assertEquals("No text found in the photo", result.exceptionOrNull()?.message)
        assertTrue(cacheDir.listFiles().isNullOrEmpty() && outputDir.listFiles().isNullOrEmpty())
    }

    /** A white photo with [lines] printed on it, drawn by the JVM so it has real pixels on any host. */
    private fun photo(vararg lines: String): Bitmap {
        val image = BufferedImage(640, 240, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, image.width, image.height)
            color = Color.BLACK
            font = Font(Font.SANS_SERIF, Font.PLAIN, 40)
            lines.forEachIndexed { i, line -> drawString(line, 20, 70 + i * 80) }
            dispose()
        }
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        return Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888)
    }

    private fun <T : Any> waitFor(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) value()?.let { return it } ?: Thread.sleep(20)
        error("timed out")
    }
}
