/*
 * Lists language choices as name and code pairs and turns codes into display names or a two-way
 * fallback key.
 */
package com.seltaren.android.domain.model

object LanguageCatalog {
    val builtIn: List<LanguageOption> = listOf(
        LanguageOption("English", "en"),
        LanguageOption("العربية", "ar"),
        LanguageOption("Deutsch", "de"),
        LanguageOption("Español", "es"),
        LanguageOption("Filipino", "fil"),
        LanguageOption("Français", "fr"),
        LanguageOption("Indonesia", "id"),
        LanguageOption("日本語", "ja"),
        LanguageOption("한국어", "ko"),
        LanguageOption("Malaysia", "ms"),
        LanguageOption("မြန်မာ", "my"),
        LanguageOption("Polski", "pl"),
        LanguageOption("Português", "pt"),
        LanguageOption("Русский", "ru"),
        LanguageOption("ไทย", "th"),
        LanguageOption("Türkçe", "tr"),
        LanguageOption("Tiếng Việt", "vi"),
        LanguageOption("简体中文", "zh-CN"),
        LanguageOption("繁體中文", "zh-Hant"),
    )

    /**
     * Simplified Chinese is "zh-Hans" here but "zh-CN" in builtIn, so each list uses its own code
     * for the same name.
     */
    val appLanguages: List<LanguageOption> = listOf(
        LanguageOption("English", "en"),
        LanguageOption("简体中文", "zh-Hans"),
    )

    /**
     * Checks builtIn first, then appLanguages, then returns the code itself: "zh-Hans" gives
     * "简体中文" and "xx" gives "xx".
     */
    fun displayName(code: String): String =
        builtIn.firstOrNull { it.lang == code }?.name
            ?: appLanguages.firstOrNull { it.lang == code }?.name
            ?: code

    /**
     * Chinese variants become "zh-CN" and every other code, "ja" included, becomes "en".
     */
    fun fallbackKey(code: String): String = when (code) {
        "zh-Hans", "zh-Hant", "zh", "zh-CN" ->
            "zh-CN"
        else -> "en"
    }
}
