/*
 * Fixed ARGB colors for the app's light and dark palettes, plus brand, error and warning colors.
 * Theme.kt maps these into Material color schemes.
 */
package com.seltaren.android.ui.theme

import androidx.compose.ui.graphics.Color

/** 色彩定数 */
object ExColors {
    /**
     * Main and MainSoft are used unchanged as primary and secondary in both schemes.
     */
    val Main = Color(0xFF78C83B)
    val MainSoft = Color(0xFF9BE453)
    val LightBackground = Color(0xFFF8F8F8)
    val LightSurface = Color(0xFFFFFFFF)
    val LightBg3 = Color(0xFFEBEBEB)
    val LightText1 = Color(0xFF000000)
    val LightText2 = Color(0xFF585858)
    val LightText3 = Color(0xFF909090)
    val LightLine = Color(0xFFEEEEEE)

    val DarkBackground = Color(0xFF0B0F08)
    /**
     * DarkSurface matches DarkBackground, so dark-mode surfaces do not stand out from the
     * background.
     */
    val DarkSurface = Color(0xFF0B0F08)
    val DarkBg3 = Color(0xFF3A3A38)
    val DarkText1 = Color(0xFFFFFFFF)
    val DarkText2 = Color(0xFFBDBDBD)
    val DarkText3 = Color(0xFF909090)
    val DarkLine = Color(0xFF1E1E1E)

    val Error = Color(0xFFDA2C63)
    val Warning = Color(0xFFFFB118)
}
