/*
 * Immutable state for the language screen, which starts as loading with an empty language list.
 */
package com.seltaren.android.ui.language

import com.seltaren.android.domain.model.LanguageOption

data class LanguageUiState(
    val loading: Boolean = true,
    val languages: List<LanguageOption> = emptyList(),
    val selected: String = "",
    val usedFallback: Boolean = false,
)
