package com.seltaren.android.data.cloud

import com.seltaren.android.BuildConfig

/**
 * Cloud settings, taken from the build (all blank unless the build is given them), so a build
 * without keys runs on the demo engine.
 */
object CloudConfig {
    val tencentSecretId: String = BuildConfig.TENCENT_SECRET_ID.trim()
    val tencentSecretKey: String = BuildConfig.TENCENT_SECRET_KEY.trim()
    val tencentCosBucket: String = BuildConfig.TENCENT_COS_BUCKET.trim()
    val tencentCosRegion: String = BuildConfig.TENCENT_COS_REGION.trim()

    // A blank or unknown vendor name selects Aliyun, the first of each list.
    val asrVendor: AsrVendor = vendor(BuildConfig.ASR_VENDOR, AsrVendor.entries)
    val aliyunDashScopeKey: String = BuildConfig.ALIYUN_DASHSCOPE_KEY.trim()

    // AppContainer always passes this on, so a blank setting must not replace the provider's own
    // default endpoint with an empty one.
    val aliyunDashScopeBaseUrl: String = BuildConfig.ALIYUN_DASHSCOPE_BASE_URL.trim().trimEnd('/')
        .ifBlank { "https://dashscope.aliyuncs.com/api/v1" }

    val mtVendor: MtVendor = vendor(BuildConfig.MT_VENDOR, MtVendor.entries)
    val aliyunMtAccessKeyId: String = BuildConfig.ALIYUN_MT_ACCESS_KEY_ID.trim()
    val aliyunMtAccessKeySecret: String = BuildConfig.ALIYUN_MT_ACCESS_KEY_SECRET.trim()
    val hunyuanApiKey: String = BuildConfig.HUNYUAN_API_KEY.trim()

    // Readings are best effort: a blank base makes ReadingService answer null without a request.
    val readingApiBase: String = BuildConfig.READING_API_BASE.trim()

    /**
     * True only when COS (where the audio goes) and the keys of the chosen ASR and MT vendors are
     * all set; the reading service is optional. Tencent ASR signs with the COS secret pair.
     */
    fun isPipelineConfigured(): Boolean {
        val cos = listOf(tencentSecretId, tencentSecretKey, tencentCosBucket, tencentCosRegion)
            .all { it.isNotBlank() }
        val asr = when (asrVendor) {
            AsrVendor.ALIYUN -> aliyunDashScopeKey.isNotBlank()
            AsrVendor.TENCENT -> tencentSecretId.isNotBlank() && tencentSecretKey.isNotBlank()
        }
        val mt = when (mtVendor) {
            MtVendor.ALIYUN -> aliyunMtAccessKeyId.isNotBlank() && aliyunMtAccessKeySecret.isNotBlank()
            MtVendor.HUNYUAN -> hunyuanApiKey.isNotBlank()
        }
        return cos && asr && mt
    }

    private fun <T : Enum<T>> vendor(name: String, entries: List<T>): T =
        entries.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) } ?: entries.first()
}
