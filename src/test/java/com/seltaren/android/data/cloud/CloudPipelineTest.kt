/*
 * Runs CloudPipeline's remote-audio path with a scripted ASR provider and a recording translation
 * fake, while a MockWebServer stands in for the reading service. Both fakes feed state back to the
 * test: translateCalls collects one "source>target" entry per translate call, and the server
 * serves reading replies in the order they were enqueued, one per subtitle line. Each test
 * therefore enqueues its reading replies before calling processRemoteAudio. The server is started
 * in start() and closed in stop() around every test.
 */
package com.seltaren.android.data.cloud

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltaren.android.SeltarenApp
import java.io.File
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CloudPipelineTest {
    private val server = MockWebServer()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Filled by the translation fake. JUnit makes a new instance for each test, so each test
     * starts with an empty list.
     */
    private val translationCalls = mutableListOf<String>()

    @Before fun start() = server.start()

    @After fun stop() = server.close()

    /**
     * Builds a fresh pipeline around the given ASR fake. Only readingService talks to the mock
     * server; the uploader gets empty strings, and the assertions below show the remote URL
     * reaching ASR unchanged.
     */
    private fun pipeline(asr: AsrProvider) = CloudPipeline(
        appContext = context,
        audioExtractor = AudioExtractor(context),
        cosUploader = CosUploader(OkHttpClient(), "", "", "", ""),
        asrProvider = asr,
        translationProvider = object : TranslationProvider {
            override suspend fun translate(texts: List<String>, source: String, target: String): List<String> {
                // Records the language pair rather than the texts, so a test can check which
                // targets were translated and how many calls were made.
                translationCalls += "$source>$target"
                // Prefixes each text with its target, so a result shows where it came from, e.g.
                // "東京です" for zh-CN becomes "zh-CN:東京です".
                return texts.map { "$target:$it" }
            }
        },
        readingService = ReadingService(OkHttpClient(), Json, server.url("/").toString()),
        cacheDir = File(context.cacheDir, "pipeline"),
    )

    @Test
    fun remoteAudioBecomesATrackWithTranslationsAndReadings() = runTest {
        val asr = object : AsrProvider {
            override suspend fun transcribe(audioUrl: String, languageHint: String?): AsrResult {
                // Checks that the remote audio URL and the source language reach ASR as the URL
                // and the language hint.
                assertEquals("https://audio.example/yt.m4a" to "ja", audioUrl to languageHint)
                // The words split the sentence's 0–1000 ms window at 600 ms, which the test later
                // checks on the built item.
                val first = AsrSentence(0, 1000, "東京です", listOf(AsrWord("東京", 0, 600), AsrWord("です", 600, 1000)))
                return AsrResult("ja", listOf(first, AsrSentence(1000, 2000, "はい", listOf(AsrWord("はい", 1000, 2000)))))
            }
        }
        // Served to the first line's reading call: katakana for the whole line plus one entry per
        // word surface.
        server.enqueue(
            MockResponse.Builder().body(
                """{"katakana":"トウキョウデス","words":[{"surface":"東京","katakana":"トウキョウ"},{"surface":"です","katakana":"デス"}]}""",
            ).build(),
        )
        // The second line's reading fails: best effort, it keeps empty readings.
        server.enqueue(MockResponse.Builder().code(500).build())
        val stages = mutableListOf<PipelineStage>()

        // The targets hold the source "ja" and a duplicate "en". The translation calls checked
        // below show one call each for zh-CN and en only.
        val track = pipeline(asr).processRemoteAudio(
            "v1", "https://audio.example/yt.m4a", "ja", listOf("zh-CN", "en", "ja", "en"), { stages += it },
        ).getOrThrow()

        // Stages arrive in this order, one callback each.
        assertEquals(listOf(PipelineStage.RECOGNIZING, PipelineStage.TRANSLATING, PipelineStage.PRONOUNCING), stages)
        assertEquals(listOf("ja>zh-CN", "ja>en"), translationCalls)
        assertEquals("v1" to "ja", track.videoId to track.sourceLanguage)
        val (first, second) = track.items
        assertEquals(listOf(0L, 1000L, 1000L, 2000L), listOf(first.startMs, first.endMs, second.startMs, second.endMs))
        assertEquals("zh-CN:東京です", first.translationFor("zh-CN"))
        assertEquals("en:はい", second.translationFor("en"))
        // The katakana reply comes back as hiragana, トウキョウデス → とうきょうです.
        assertEquals("とうきょうです", first.reading)
        // Word readings are matched by surface: です keeps the same text in both scripts.
        assertEquals(listOf("東京" to "とうきょう", "です" to "です"), first.words.map { it.text to it.reading })
        assertEquals(600L to 1000L, first.words[1].startMs to first.words[1].endMs)
        // The failed reading leaves the line's reading as "" and its single word with an empty
        // reading, while the track is still built.
        assertEquals("" to listOf(""), second.reading to second.words.map { it.reading })
    }

    @Test
    fun failedRecognitionGivesAFailedResult() = runTest {
        val asr = object : AsrProvider {
            override suspend fun transcribe(audioUrl: String, languageHint: String?): AsrResult =
                error("ASR task FAILED")
        }
        // ASR throws here, so no reply needs to be enqueued.
        val result = pipeline(asr).processRemoteAudio("v1", "https://audio.example/yt.m4a", "ja", listOf("en"), {})
        assertTrue(result.isFailure)
        // The thrown message is kept in the failed Result instead of being rethrown.
        assertEquals("ASR task FAILED", result.exceptionOrNull()?.message)
        // A recognition failure stops the run before any translation call.
        assertEquals(emptyList<String>(), translationCalls)
    }

    @Test
    fun theAppStartsWithoutACloudPipelineByDefault() {
        // With the default configuration, no pipeline is configured and the app container exposes
        // null for it.
        assertFalse(CloudConfig.isPipelineConfigured())
        assertNull(ApplicationProvider.getApplicationContext<SeltarenApp>().container.cloudPipeline)
    }
}
