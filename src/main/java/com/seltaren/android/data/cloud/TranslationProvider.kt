package com.seltaren.android.data.cloud

/**
 * Translates a batch of texts from the [source] language to the [target] language.
 */
interface TranslationProvider {
    /**
     * Suspending, so callers must invoke it from a coroutine or another suspend function.
     */
    suspend fun translate(texts: List<String>, source: String, target: String): List<String>
}
