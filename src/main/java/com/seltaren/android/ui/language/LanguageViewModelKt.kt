@file:JvmName("LanguageViewModelKt")

package com.seltaren.android.ui.language

/**
 * Matched by equality against the field given to the factory.
 */
const val FIELD_SECOND = "second"

const val FIELD_TARGET = "target"

const val FIELD_APP = "app"
