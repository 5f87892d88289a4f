package com.seltaren.android.ui.settings

import android.content.res.Configuration
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.core.os.LocaleListCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.seltaren.android.MainActivity
import com.seltaren.android.R
import com.seltaren.android.SeltarenApp
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
        if (!before) {
            // The switch follows the stored value once the view model has seen the write.
            rule.waitUntil(5_000) { rule.onAllNodes(hasText(text(R.string.settings_focus_mode)) and isOn()).fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithText(text(R.string.settings_focus_mode)).assertIsOn()
        }
    }

    @Test fun languageListSelectsTargetLanguage() {
        openSettings()
        rule.onNodeWithText(text(R.string.language_target)).performScrollTo().performClick()
        // The server's list and the built-in one both hold these.
        waitForText("English")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("日本語"))
        rule.onNodeWithText("日本語").performClick()
        rule.waitUntil(5_000) { stored().targetLanguage == "ja" }
        // The mark follows the stored value once the view model has seen the write.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("日本語") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("日本語").assertIsSelected()
    }

    @Test fun appLanguageAppliesAtOnce() {
        openSettings()
        rule.onNodeWithText(text(R.string.language_app)).performScrollTo().performClick()
        waitForText("简体中文")
        rule.onNodeWithText("简体中文").performClick()
        rule.waitUntil(5_000) { stored().appLanguage == "zh-Hans" }
        assertEquals("zh-Hans", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // Robolectric does not reapply per-app locales to resources, so the Chinese strings are resolved directly.
        val zh = Configuration(rule.activity.resources.configuration).apply { setLocale(Locale.forLanguageTag("zh-Hans")) }
        assertEquals("设置", rule.activity.createConfigurationContext(zh).getString(R.string.settings_title))
        rule.runOnUiThread { AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList()) }
    }

    @Test fun purchaseRestoreFindsNone() {
        openSettings()
        rule.onNodeWithText(text(R.string.settings_purchase)).performScrollTo().performClick()
        // No Play Store here, so nothing is ever paid for.
        rule.onNodeWithText(text(R.string.purchase_restore)).performClick()
        waitForText(text(R.string.purchase_none))
    }
}
