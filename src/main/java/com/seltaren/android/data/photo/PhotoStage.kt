package com.seltaren.android.data.photo

/** The steps of [PhotoToVideoProcessor.process], in the order it reports them. */
enum class PhotoStage {
    RECOGNIZING,
    SPEAKING,
    COMPOSING,
    SAVING,
    DONE,
}
