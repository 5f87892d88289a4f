/*
 * Builds fixed light and dark Material 3 color schemes from ExColors. A composable wrapper chooses
 * one and passes it, with the caller's content, to MaterialTheme.
 */
package com.seltaren.android.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Any role not listed here keeps the default from lightColorScheme. primaryContainer uses an
 * inline color instead of an ExColors entry.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = ExColors.Main,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFEAF6ED),
    onPrimaryContainer = ExColors.LightText1,
    secondary = ExColors.MainSoft,
    onSecondary = ExColors.LightText1,
    background = ExColors.LightBackground,
    onBackground = ExColors.LightText1,
    surface = ExColors.LightSurface,
    onSurface = ExColors.LightText1,
    surfaceVariant = ExColors.LightBg3,
    onSurfaceVariant = ExColors.LightText2,
    error = ExColors.Error,
    outline = ExColors.LightLine,
)

/**
 * Brand and error colors match the light scheme. Only the container, background, surface, text and
 * outline roles change.
 */
private val DarkColors: ColorScheme = darkColorScheme(
    primary = ExColors.Main,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF1D1D1D),
    onPrimaryContainer = ExColors.DarkText1,
    secondary = ExColors.MainSoft,
    onSecondary = ExColors.DarkText1,
    background = ExColors.DarkBackground,
    onBackground = ExColors.DarkText1,
    surface = ExColors.DarkSurface,
    onSurface = ExColors.DarkText1,
    surfaceVariant = ExColors.DarkBg3,
    onSurfaceVariant = ExColors.DarkText2,
    error = ExColors.Error,
    outline = ExColors.DarkLine,
)

/**
 * darkTheme defaults to the system setting read during composition; passing a value overrides it.
 */
@Composable
fun SeltarenTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Both schemes are top-level values built once, so each recomposition only selects one.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        content = content,
    )
}
