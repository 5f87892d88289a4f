package com.seltaren.android.ui.player

import com.seltaren.android.domain.model.SubtitleItem
import com.seltaren.android.domain.model.WordTiming

/** A word the user tapped, with the line it belongs to. */
data class SelectedWord(val sentence: SubtitleItem, val word: WordTiming)
