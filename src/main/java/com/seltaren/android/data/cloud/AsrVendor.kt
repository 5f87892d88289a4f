package com.seltaren.android.data.cloud

/**
 * Cloud speech-recognition backends that a caller can choose between.
 */
enum class AsrVendor {
    ALIYUN,
    TENCENT,
}
