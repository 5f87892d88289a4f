package com.seltaren.android.domain.model

/** Subtitle text-size presets with their scale factors. */
enum class SubtitleFontSize(val scale: Float) {
    /**
     * Scale multiplies the base size: REGULAR keeps it, LARGE turns 16 into about 18.9.
     */
    SMALL(0.85f),
    REGULAR(1.0f),
    LARGE(1.18f),
    XLARGE(1.38f),
}
