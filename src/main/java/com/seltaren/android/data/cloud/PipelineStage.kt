package com.seltaren.android.data.cloud

// Stages of the cloud processing pipeline.
enum class PipelineStage {
    /**
     * Declaration order sets ordinal values, so reordering changes ordinal comparisons.
     */
    EXTRACTING_AUDIO,
    UPLOADING_AUDIO,
    RECOGNIZING,
    TRANSLATING,
    PRONOUNCING,
    DONE
}
