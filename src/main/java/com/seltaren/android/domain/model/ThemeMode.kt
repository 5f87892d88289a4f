package com.seltaren.android.domain.model

/**
 * Theme selection: follow the system theme, or force light/dark.
 */
enum class ThemeMode { SYSTEM, LIGHT, DARK }
