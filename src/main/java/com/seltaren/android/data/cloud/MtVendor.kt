/*
 * Names the two machine-translation vendors a caller can choose between.
 */
package com.seltaren.android.data.cloud

enum class MtVendor {
    ALIYUN,
    HUNYUAN
}
