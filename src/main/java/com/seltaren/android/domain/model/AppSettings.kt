/*
 * Holds the user's preferences as one immutable value with a default for every field, so a
 * no-argument instance is a complete default configuration and a change is a copy with new values.
 */
package com.seltaren.android.domain.model

/**
 * The "zh-CN" defaults match a code in LanguageCatalog.builtIn, which LanguageCatalog.fallbackKey
 * also maps to "zh-CN".
 */
data class AppSettings(
    val appLanguage: String = "",
    val secondSubtitleLanguage: String = "zh-CN",
    val targetLanguage: String = "zh-CN",
    val showReading: Boolean = true,
    val showSecondSubtitle: Boolean = true,
    val focusMode: Boolean = false,
    val fontSize: SubtitleFontSize = SubtitleFontSize.REGULAR,
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val playbackSpeed: Float = 1f,
    val subJpRomaji: Boolean = true,
    val subJpFurigana: Boolean = true,
    val subJpSpeechPart: Boolean = true,
    val subJpSemantic: Boolean = true,
    val subJpGaya: Boolean = true,
    val subZhPinyin: Boolean = true,
    val subZhTraditional: Boolean = false,
    val echoListen: Boolean = false,
    val echoEcho: Boolean = false,
    val echoDelay: Boolean = false,
    val echoSpeak: Boolean = false,
    val echoPlay: Boolean = false,
)
