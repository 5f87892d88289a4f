package com.seltaren.android.ui.settings

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltaren.android.MainActivity
import com.seltaren.android.R
import com.seltaren.android.SeltarenApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// Settings, a language picker and the purchase screen, reached from the library as a user would.
@RunWith(AndroidJUnit4::class)
class SettingsScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = rule.activity.getString(id)
    private fun stored() = runBlocking {
        (rule.activity.application as SeltarenApp).container.settingsStore.settings.first()
    }
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openSettings() {
        rule.onNodeWithText(text(R.string.home_settings)).performClick()
        waitForText(text(R.string.settings_account))
    }

    @Test fun settingsToggleIsStored() {
        openSettings()
        // The stored settings may outlive one test, so the check is that the value flips.
        val before = stored().focusMode
        rule.onNodeWithText(text(R.string.settings_focus_mode)).performScrollTo().performClick()
        rule.waitUntil(5_000) { stored().focusMode != before }
        if (!before) rule.onNodeWithText(text(R.string.settings_focus_mode)).assertIsOn()
    }

    @Test fun languageListSelectsTargetLanguage() {
        openSettings()
        rule.onNodeWithText(text(R.string.language_target)).performScrollTo().performClick()
        // The server's list and the built-in one both hold these.
        waitForText("English")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("日本語"))
        rule.onNodeWithText("日本語").performClick()
        rule.waitUntil(5_000) { stored().targetLanguage == "ja" }
        rule.onNodeWithText("日本語").assertIsSelected()
    }

    @Test fun purchaseRestoreFindsNone() {
        openSettings()
        rule.onNodeWithText(text(R.string.settings_purchase)).performScrollTo().performClick()
        // No Play Store here, so nothing is ever paid for.
        rule.onNodeWithText(text(R.string.purchase_restore)).performClick()
        waitForText(text(R.string.purchase_none))
    }
}
