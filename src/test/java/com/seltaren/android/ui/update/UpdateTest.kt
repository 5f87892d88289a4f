package com.seltaren.android.ui.update

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltaren.android.BuildConfig
import com.seltaren.android.data.local.UpdateStore
import com.seltaren.android.data.remote.ApiClient
import com.seltaren.android.data.remote.UpdateChecker
import com.seltaren.android.data.repository.UpdateRepository
import com.seltaren.android.data.update.ApkDownloader
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import okhttp3.OkHttpClient
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** The update check and download, with the feed and the APK served by a local server. */
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private val newer = BuildConfig.VERSION_CODE + 1

    // BuildConfig.UPDATE_URL is a fixed build setting: every request goes to the mock server.
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        val url = chain.request().url.newBuilder().host(server.hostName).port(server.port).build()
        chain.proceed(chain.request().newBuilder().url(url).build())
    }.build()
    private val repository by lazy { UpdateRepository(UpdateChecker(client, ApiClient.json), UpdateStore(app)) }

    @Before
    fun start() {
        server.start()
        Dispatchers.setMain(UnconfinedTestDispatcher())
    }

    @After
    fun stop() {
        Dispatchers.resetMain()
        server.close()
    }

    private fun feed(versionCode: Int, sha256: String = "") = server.enqueue(
        MockResponse.Builder()
            .body("""{"versionCode":$versionCode,"versionName":"2.0.0","url":"${server.url("/app.apk")}","sha256":"$sha256"}""")
            .build(),
    )

    private fun viewModel() = UpdateViewModel(repository, ApkDownloader(app, client))

    private fun UpdateViewModel.await(until: (UpdateUiState) -> Boolean) =
        runBlocking { withTimeout(10_000) { state.first(until) } }

    @Test
    fun onlyANewerVersionIsOffered_andASkippedOneOnlyWhenAskedFor() = runBlocking {
        feed(BuildConfig.VERSION_CODE)
        assertNull(repository.check(manual = false).getOrThrow())
        feed(newer)
        val info = repository.check(manual = false).getOrThrow()!!
        assertEquals(newer, info.versionCode)
        repository.skip(info)
        feed(newer)
        assertNull(repository.check(manual = false).getOrThrow())
        feed(newer)
        assertEquals(info, repository.check(manual = true).getOrThrow())
    }

    @Test
    fun newerVersionIsOfferedAtStart_andDownloadedWhenTheChecksumMatches() {
        val apk = ByteArray(200_000) { it.toByte() }
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        feed(newer, sha)
        server.enqueue(MockResponse.Builder().body(Buffer().write(apk)).build())
        val viewModel = viewModel()
        assertEquals("2.0.0", viewModel.await { it.available != null }.available?.versionName)
        viewModel.download()
        val done = viewModel.await { !it.downloading }
        assertArrayEquals(apk, done.downloadedApk!!.readBytes())
        assertEquals(1f, done.progress)
    }

    @Test
    fun checksumMismatchFailsTheDownloadAndLeavesNoFile() {
        feed(newer, "0".repeat(64))
        server.enqueue(MockResponse.Builder().body("not the apk").build())
        val viewModel = viewModel()
        viewModel.await { it.available != null }
        viewModel.download()
        val failed = viewModel.await { !it.downloading }
        assertTrue(failed.downloadFailed)
        assertNull(failed.downloadedApk)
        assertTrue(File(app.cacheDir, "updates").listFiles().isNullOrEmpty())
    }

    @Test
    fun manualCheckReportsUpToDate_andAFailedFeed() {
        feed(BuildConfig.VERSION_CODE)
        feed(BuildConfig.VERSION_CODE)
        server.enqueue(MockResponse.Builder().code(500).build())
        val viewModel = viewModel()
        val started = viewModel.await { !it.checking }
        assertNull(started.available)
        assertNull(started.message)
        viewModel.check(manual = true)
        assertEquals(UpdateMessage.UP_TO_DATE, viewModel.await { !it.checking }.message)
        viewModel.check(manual = true)
        assertEquals(UpdateMessage.FAILED, viewModel.await { !it.checking }.message)
    }

    @Test
    fun skippedVersionIsNotOfferedAtTheNextStart() {
        feed(newer)
        feed(newer)
        val first = viewModel()
        first.await { it.available != null }
        first.skip()
        assertNull(first.state.value.available)
        assertNull(viewModel().await { !it.checking }.available)
    }
}
