/*
 * Keeps app settings in a local store that answers first, and mirrors them to the server while a
 * session is logged in. update writes locally and then pushes the stored result, while
 * syncFromServer pulls server values and merges them into the same store. That merge keeps local
 * values where the server sends blanks or unknown names. Enums map both ways to lowercase strings,
 * and locale changes go straight to AppCompatDelegate rather than through the store.
 */
package com.seltaren.android.data.repository

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.seltaren.android.data.local.SessionStore
import com.seltaren.android.data.local.SettingsStore
import com.seltaren.android.data.remote.SeltarenApi
import com.seltaren.android.data.remote.UserSettingsUpdateDto
import com.seltaren.android.data.remote.apiCall
import com.seltaren.android.domain.model.AppSettings
import com.seltaren.android.domain.model.SubtitleFontSize
import com.seltaren.android.domain.model.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * 설정 저장소.
 * 로컬이 즉시 진실원이며, 로그인 상태면 서버에도 best-effort로 밀어 넣는다.
 */
class SettingsRepository(
    private val store: SettingsStore,
    private val sessionStore: SessionStore,
    private val api: SeltarenApi,
) {
    val settings: Flow<AppSettings> = store.settings

    /**
     * The local write finishes before any network call, so the stored settings are already saved
     * even if the push fails.
     */
    suspend fun update(transform: (AppSettings) -> AppSettings) {
        store.update(transform)
        if (sessionStore.current().isLoggedIn) {
            // Re-reads the store after the write, so the pushed object is what the store now emits
            // rather than the transform's input.
            push(store.settings.first())
        }
    }

    /** 앱 표시 언어를 적용한다. 빈 태그면 시스템 기본값으로 되돌린다. */
    fun applyAppLanguage(tag: String) {
        val locales = if (tag.isBlank()) {
            LocaleListCompat.getEmptyLocaleList()
        } else {
            LocaleListCompat.forLanguageTags(tag)
        }
        AppCompatDelegate.setApplicationLocales(locales)
    }

    /** 서버 설정을 내려받아 로컬에 반영한다. */
    suspend fun syncFromServer() {
        if (!sessionStore.current().isLoggedIn) return
        // Being logged out or a failed call both return without touching local settings.
        val remote = apiCall { api.userSettings() }.getOrNull() ?: return
        // Merge rule: blank remote text keeps the local value. Names are compared lowercased, so
        // "Dark" becomes DARK, and both "extra_large" and "xlarge" map to XLARGE. Any other name
        // keeps the local enum.
        store.update { current ->
            current.copy(
                secondSubtitleLanguage = remote.appSecondSubtitle.ifBlank { current.secondSubtitleLanguage },
                targetLanguage = remote.appTargetLang.ifBlank { current.targetLanguage },
                fontSize = when (remote.subFontSize.lowercase()) {
                    "small" -> SubtitleFontSize.SMALL
                    "regular" -> SubtitleFontSize.REGULAR
                    "large" -> SubtitleFontSize.LARGE
                    "extra_large", "xlarge" -> SubtitleFontSize.XLARGE
                    else -> current.fontSize
                },
                theme = when (remote.theme.lowercase()) {
                    "light" -> ThemeMode.LIGHT
                    "dark" -> ThemeMode.DARK
                    "system" -> ThemeMode.SYSTEM
                    else -> current.theme
                },
            )
        }
    }

    /** API 언어를 세션 저장소에 저장한다. */
    suspend fun pushApiLanguage(language: String) {
        sessionStore.saveApiLanguage(language)
    }

    private suspend fun push(settings: AppSettings) {
        // Exceptions thrown inside this block, including from the request, are caught and dropped,
        // so update does not throw because of the server.
        runCatching {
            val fontDto = when (settings.fontSize) {
                SubtitleFontSize.SMALL -> "small"
                SubtitleFontSize.REGULAR -> "regular"
                SubtitleFontSize.LARGE -> "large"
                // Sends "xlarge", one of the two spellings syncFromServer accepts, so this value
                // comes back unchanged.
                SubtitleFontSize.XLARGE -> "xlarge"
            }
            val themeDto = when (settings.theme) {
                ThemeMode.LIGHT -> "light"
                ThemeMode.DARK -> "dark"
                ThemeMode.SYSTEM -> "system"
            }
            api.updateUserSettings(
                UserSettingsUpdateDto(
                    appSecondSubtitle = settings.secondSubtitleLanguage,
                    appTargetLang = settings.targetLanguage,
                    subFontSize = fontDto,
                    theme = themeDto,
                ),
            )
        }
    }
}
