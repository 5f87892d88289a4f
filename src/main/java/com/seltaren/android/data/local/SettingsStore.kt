/*
 * Persists AppSettings as flat Preferences DataStore entries, one key per field, and rebuilds the
 * object from them. The settings flow passes every stored snapshot through read, and update runs
 * read, the caller's transform and then write inside a single DataStore edit. read and write must
 * cover the same keys: a field missing from write is never saved, and one missing from read is
 * never loaded.
 */
package com.seltaren.android.data.local

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import com.seltaren.android.domain.model.AppSettings
import com.seltaren.android.domain.model.SubtitleFontSize
import com.seltaren.android.domain.model.ThemeMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * App settings, stored in Preferences DataStore as flat key/value pairs.
 */

private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "seltaren_settings",
)

class SettingsStore(private val context: Context) {

    // Key names identify each value on disk, so renaming one strands the stored value and read
    // falls back to that field's default.
    private object Keys {
        val APP_LANGUAGE = stringPreferencesKey("app_language")
        val SECOND_SUBTITLE = stringPreferencesKey("second_subtitle_language")
        val TARGET_LANGUAGE = stringPreferencesKey("target_language")
        val SHOW_READING = booleanPreferencesKey("show_reading")
        val SHOW_SECOND_SUB = booleanPreferencesKey("show_second_subtitle")
        val FOCUS_MODE = booleanPreferencesKey("focus_mode")
        val FONT_SIZE = stringPreferencesKey("font_size")
        val THEME = stringPreferencesKey("theme")
        val PLAYBACK_SPEED = floatPreferencesKey("playback_speed")
        val JP_ROMAJI = booleanPreferencesKey("jp_romaji")
        val JP_FURIGANA = booleanPreferencesKey("jp_furigana")
        val JP_SPEECH_PART = booleanPreferencesKey("jp_speech_part")
        val JP_SEMANTIC = booleanPreferencesKey("jp_semantic")
        val JP_GAYA = booleanPreferencesKey("jp_gaya")
        val ZH_PINYIN = booleanPreferencesKey("zh_pinyin")
        val ZH_TRADITIONAL = booleanPreferencesKey("zh_traditional")
        val ECHO_LISTEN = booleanPreferencesKey("echo_listen")
        val ECHO_ECHO = booleanPreferencesKey("echo_echo")
        val ECHO_DELAY = booleanPreferencesKey("echo_delay")
        val ECHO_SPEAK = booleanPreferencesKey("echo_speak")
        val ECHO_PLAY = booleanPreferencesKey("echo_play")
    }

    // Emits a fresh AppSettings on every stored change; before any update has run, every field
    // holds its default from read.
    val settings: Flow<AppSettings> = context.settingsDataStore.data.map { prefs -> read(prefs) }

    // The transform sees settings decoded inside the edit rather than a stale snapshot, and
    // DataStore serializes edits, so concurrent updates do not overwrite each other.
    suspend fun update(transform: (AppSettings) -> AppSettings) {
        context.settingsDataStore.edit { prefs ->
            val next = transform(read(prefs))
            write(prefs, next)
        }
    }

    // Each absent key yields the default written here. Enum fields are stored by name and parsed
    // with valueOf inside runCatching, so a name that matches no constant becomes REGULAR or
    // SYSTEM instead of throwing.
    private fun read(prefs: Preferences): AppSettings = AppSettings(
        appLanguage = prefs[Keys.APP_LANGUAGE] ?: "",
        secondSubtitleLanguage = prefs[Keys.SECOND_SUBTITLE] ?: "zh-CN",
        targetLanguage = prefs[Keys.TARGET_LANGUAGE] ?: "zh-CN",
        showReading = prefs[Keys.SHOW_READING] ?: true,
        showSecondSubtitle = prefs[Keys.SHOW_SECOND_SUB] ?: true,
        focusMode = prefs[Keys.FOCUS_MODE] ?: false,
        fontSize = prefs[Keys.FONT_SIZE]?.let { runCatching { SubtitleFontSize.valueOf(it) }.getOrNull() } ?: SubtitleFontSize.REGULAR,
        theme = prefs[Keys.THEME]?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() } ?: ThemeMode.SYSTEM,
        playbackSpeed = prefs[Keys.PLAYBACK_SPEED] ?: 1f,
        subJpRomaji = prefs[Keys.JP_ROMAJI] ?: true,
        subJpFurigana = prefs[Keys.JP_FURIGANA] ?: true,
        subJpSpeechPart = prefs[Keys.JP_SPEECH_PART] ?: true,
        subJpSemantic = prefs[Keys.JP_SEMANTIC] ?: true,
        subJpGaya = prefs[Keys.JP_GAYA] ?: true,
        subZhPinyin = prefs[Keys.ZH_PINYIN] ?: true,
        subZhTraditional = prefs[Keys.ZH_TRADITIONAL] ?: false,
        echoListen = prefs[Keys.ECHO_LISTEN] ?: false,
        echoEcho = prefs[Keys.ECHO_ECHO] ?: false,
        echoDelay = prefs[Keys.ECHO_DELAY] ?: false,
        echoSpeak = prefs[Keys.ECHO_SPEAK] ?: false,
        echoPlay = prefs[Keys.ECHO_PLAY] ?: false,
    )

    // Every field is written on each update, including values equal to their defaults, so after
    // one update nothing stored depends on the defaults in read.
    private fun write(prefs: MutablePreferences, s: AppSettings) {
        prefs[Keys.APP_LANGUAGE] = s.appLanguage
        prefs[Keys.SECOND_SUBTITLE] = s.secondSubtitleLanguage
        prefs[Keys.TARGET_LANGUAGE] = s.targetLanguage
        prefs[Keys.SHOW_READING] = s.showReading
        prefs[Keys.SHOW_SECOND_SUB] = s.showSecondSubtitle
        prefs[Keys.FOCUS_MODE] = s.focusMode
        prefs[Keys.FONT_SIZE] = s.fontSize.name
        prefs[Keys.THEME] = s.theme.name
        prefs[Keys.PLAYBACK_SPEED] = s.playbackSpeed
        prefs[Keys.JP_ROMAJI] = s.subJpRomaji
        prefs[Keys.JP_FURIGANA] = s.subJpFurigana
        prefs[Keys.JP_SPEECH_PART] = s.subJpSpeechPart
        prefs[Keys.JP_SEMANTIC] = s.subJpSemantic
        prefs[Keys.JP_GAYA] = s.subJpGaya
        prefs[Keys.ZH_PINYIN] = s.subZhPinyin
        prefs[Keys.ZH_TRADITIONAL] = s.subZhTraditional
        prefs[Keys.ECHO_LISTEN] = s.echoListen
        prefs[Keys.ECHO_ECHO] = s.echoEcho
        prefs[Keys.ECHO_DELAY] = s.echoDelay
        prefs[Keys.ECHO_SPEAK] = s.echoSpeak
        prefs[Keys.ECHO_PLAY] = s.echoPlay
    }
}
