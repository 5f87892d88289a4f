package com.seltaren.android

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltaren.android.data.cloud.PipelineStage
import com.seltaren.android.domain.model.SubtitleFontSize
import com.seltaren.android.domain.model.ThemeMode
import com.seltaren.android.domain.model.VideoStatus
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class AppContainerTest {
    private val app = ApplicationProvider.getApplicationContext<SeltarenApp>()
    /**
     * A getter, so app.container is read at each use rather than once when the test instance is
     * built.
     */
    private val container get() = app.container

    @Test fun guestImportGetsDemoSubtitlesAndJoinsTheLibrary() = runBlocking {
        // The file holds just 16 bytes so that it exists; its duration comes from the shadow
        // retriever registered below, not from these bytes.
        val uri = Uri.fromFile(File(app.cacheDir, "lesson_en.mp4").apply { writeBytes(ByteArray(16)) })
        // Makes Robolectric's MediaMetadataRetriever report 10000 ms for this URI, which the check
        // on the last subtitle cue relies on.
        ShadowMediaMetadataRetriever.addMetadata(
            DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000",
        )
        // Collects the stages in the order the import reports them, so the assertion below checks
        // order as well as membership.
        val stages = mutableListOf<PipelineStage>()
        val video = container.videoRepository.importVideo(uri) { stages += it }.getOrThrow()

        assertEquals(VideoStatus.READY, video.status)
        // Only two stages are expected on the guest path, pronouncing and then done.
        assertEquals(listOf(PipelineStage.PRONOUNCING, PipelineStage.DONE), stages)
        // The library must hold exactly this one video afterwards, equal to the value the import
        // returned.
        assertEquals(listOf(video), container.videoRepository.videos())
        val track = container.videoRepository.subtitles(video.id)!!
        // The title's "_en" picks the English lesson, laid over the whole 10 s.
        assertEquals("en", track.sourceLanguage)
        assertTrue(track.items.last().startMs < 10_000 && track.items.last().endMs > 9_000)
    }

    @Test fun youTubeLinkImportsThroughTheBackendStandIn() = runBlocking {
        // Signed in on the backend stand-in (.ci/run starts it), with the code from its mail file.
        val email = "yt${System.nanoTime()}@example.com"
        // The nanoTime suffix gives every run a fresh address; the test expects the mail file to
        // hold lines of the form address, space, code, and takes the part after the first space of
        // the last matching line.
        container.authRepository.sendCaptcha(email).getOrThrow()
        val code = File(System.getProperty("java.io.tmpdir"), "seltaren-backend-mail.txt").readLines()
            .last { it.startsWith("$email ") }.substringAfter(' ')
        container.authRepository.login(email, code).getOrThrow()

        // The link carries t=4 after the id, yet the video id read back is abc123 alone.
        val video = container.youTubeRepository.resolve("https://www.youtube.com/watch?v=abc123&t=4").getOrThrow()
        assertEquals(VideoStatus.READY, video.status)
        assertEquals("abc123", video.youtubeId)
        assertTrue(video.audioUrl!!.endsWith("/media/abc123.wav"))
        // resolve also stores the video, so the video repository returns an equal value for its
        // id.
        assertEquals(video, container.videoRepository.video(video.id))
        assertTrue(container.videoRepository.subtitles(video.id)!!.items.isNotEmpty())
        // Reached only if every assertion above passed.
        container.authRepository.logout()
    }

    @Test fun settingsAreSavedAndAnUnknownStoredEnumFallsBack() = runBlocking {
        container.settingsRepository.update { it.copy(theme = ThemeMode.DARK, playbackSpeed = 1.5f) }
        val saved = container.settingsStore.settings.first()
        assertEquals(ThemeMode.DARK, saved.theme)
        assertEquals(1.5f, saved.playbackSpeed)

        // A font size name written by another app version reads as the default.
        val getter = Class.forName("com.seltaren.android.data.local.SettingsStoreKt")
            .getDeclaredMethod("getSettingsDataStore", Context::class.java).apply { isAccessible = true }
        // getSettingsDataStore is the static method generated for a top-level extension property,
        // so invoke takes null as receiver and the Context as its argument.
        @Suppress("UNCHECKED_CAST")
        val dataStore = getter.invoke(null, app) as DataStore<Preferences>
        // Writes a name that no SubtitleFontSize entry has, straight into the preferences.
        dataStore.edit { it[stringPreferencesKey("font_size")] = "HUGE" }
        val read = container.settingsStore.settings.first()
        assertEquals(SubtitleFontSize.REGULAR, read.fontSize)
        // The bad font size falls back alone; the theme written earlier is still read as DARK.
        assertEquals(ThemeMode.DARK, read.theme)
    }
}
