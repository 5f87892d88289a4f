package com.seltaren.android.data.cloud

/**
 * Speech recognition over audio that the service fetches itself from [transcribe]'s URL, so the
 * audio is uploaded first (COS) or already remote (YouTube).
 */
interface AsrProvider {
    /**
     * [languageHint] is the expected spoken language code, or null to leave it to the service.
     */
    suspend fun transcribe(audioUrl: String, languageHint: String?): AsrResult
}
