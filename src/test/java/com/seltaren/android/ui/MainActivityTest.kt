/*
 * Drives MainActivity through Compose test rules on top of the app's real container. Screens are
 * found by their string resources, formatted as the app formats them, and each step waits up to 10
 * s for expected text. Sign-in reads the code that the loopback backend writes to a mail file in
 * the temp directory. Video tests hand the activity a small file and check the player and the
 * library list. reset() runs before and after every test so that sessions and settings do not
 * carry over between tests.
 */
package com.seltaren.android.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltaren.android.MainActivity
import com.seltaren.android.R
import com.seltaren.android.SeltarenApp
import com.seltaren.android.domain.model.AppSettings
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The screens' jobs through MainActivity and the real container (the backend stand-in runs on loopback). */
@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so it reads the container of the activity that is current when it is called.
     */
    private val container get() = (rule.activity.application as SeltarenApp).container

    private fun text(id: Int, vararg args: Any): String = rule.activity.getString(id, *args)

    /**
     * Waits until at least one node shows exactly this text.
     */
    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // The DataStores outlive a test in this JVM, so each test starts signed out with default settings.
    @Before @After fun reset() = runBlocking {
        container.sessionStore.clear()
        container.settingsStore.update { AppSettings() }
    }

    @Test fun signsInWithEmailedCodeAfterWrongCodesServerMessage() {
        // A fresh address each run, so the backend sees a new account every time.
        val email = "user${System.nanoTime()}@example.com"
        rule.onNodeWithText(text(R.string.login_title)).performClick()
        // Gathered once: the first text field is the e-mail, the second the code.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(email)
        rule.onNodeWithText(text(R.string.login_send_code)).performClick()
        val mail = File(System.getProperty("java.io.tmpdir"), "seltaren-backend-mail.txt")
        var code = ""
        rule.waitUntil(10_000) {
            // The mail file may hold many lines; the last one starting with this address and a
            // space holds its newest code.
            code = mail.takeIf { it.exists() }?.readLines()?.lastOrNull { it.startsWith("$email ") }
                ?.substringAfter(' ').orEmpty()
            code.isNotEmpty()
        }
        // Picks the one clickable node among those showing the submit label.
        val submit = rule.onAllNodesWithText(text(R.string.login_submit)).filterToOne(hasClickAction())
        // Bumps the last digit modulo 10, e.g. …6 → …7 and …9 → …0, so the code always differs
        // from the real one.
        fields[1].performTextInput(code.dropLast(1) + (code.last().digitToInt() + 1) % 10)
        submit.performClick()
        // The server's message appears inside the login-failed text.
        waitFor(text(R.string.login_failed, "Wrong or used code"))
        fields[1].performTextClearance()
        fields[1].performTextInput(code)
        submit.performClick()
        // Signing in returns home, showing the address.
        waitFor(text(R.string.home_signed_in, email))
        // The new account's server settings (second subtitle "en") replace the local default.
        rule.waitUntil(10_000) { runBlocking { container.settingsStore.settings.first().secondSubtitleLanguage == "en" } }
    }

    @Test fun importedVideoOpensThePlayerAndIsListed() {
        // 64 zero bytes with a video name: enough to import, but it holds no playable video.
        val video = File(rule.activity.cacheDir, "lesson.mp4").apply { writeBytes(ByteArray(64)) }
        rule.onNodeWithText(text(R.string.home_import)).performClick()
        val activity = shadowOf(rule.activity)
        // The import button launched a picker for a result; the test answers it with this file's
        // URI as RESULT_OK.
        val request = activity.nextStartedActivityForResult.intent
        rule.runOnUiThread { activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video))) }
        // The regenerate action shows that the player screen opened.
        waitFor(text(R.string.player_regenerate))
        rule.onNodeWithText("‹").performClick()
        // The file has no duration, so the row shows 0:00 and the ready status.
        waitFor(text(R.string.home_duration, 0, 0) + " · " + text(R.string.status_ready))
        // The title is the file name without its extension.
        rule.onNodeWithText("lesson").assertExists()
    }

    @Test fun playerShowsCurrentLineAndTappedWordsTranslation() {
        val video = File(rule.activity.cacheDir, "lesson.mp4").apply { writeBytes(ByteArray(64)) }
        // Imports through the repository directly, then refreshes the list to show the video.
        runBlocking { container.videoRepository.importVideo(Uri.fromFile(video)).getOrThrow() }
        rule.onNodeWithText(text(R.string.home_refresh)).performClick()
        waitFor("lesson")
        rule.onNodeWithText("lesson").performClick()
        waitFor(text(R.string.player_regenerate))
        // Robolectric's VideoView plays nothing: start it at 2.5 s, in the demo line's word 天気.
        val player = rule.activity.window.decorView.videoView()!!
        // The seek and start calls touch the view, so they run on the UI thread.
        rule.runOnUiThread { player.seekTo(2_500); player.start() }
        // Advances the Compose clock so the screen picks up the player's new position.
        rule.mainClock.advanceTimeBy(500)
        waitFor("今天天气真好啊。")
        // Tapping the word shows its details, which include tenki and 天气.
        rule.onNodeWithText("天気").performClick()
        waitFor("tenki")
        rule.onNodeWithText("天气").assertExists()
    }

    @Test fun youTubeRejectsAnUnsupportedLink() {
        // Saves a session directly, skipping the login screen.
        runBlocking { container.sessionStore.save("token", "yt@example.com") }
        rule.onNodeWithText(text(R.string.home_youtube)).performClick()
        waitFor(text(R.string.youtube_import))
        // The import screen rejects this link with the unsupported-link error.
        rule.onNode(hasSetTextAction()).performTextInput("https://example.com/watch?v=1")
        rule.onNodeWithText(text(R.string.youtube_import)).performClick()
        waitFor(text(R.string.error_unsupported_link))
    }

    /**
     * Depth-first search of the view tree, returning the first VideoView found or null.
     */
    private fun View.videoView(): VideoView? =
        this as? VideoView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.videoView() }
}
