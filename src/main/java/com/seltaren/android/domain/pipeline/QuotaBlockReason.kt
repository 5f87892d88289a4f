/*
 * Reasons QuotaGate.evaluate gives when it returns a Blocked decision.
 */
package com.seltaren.android.domain.pipeline

/** 配额拦截原因。 */
enum class QuotaBlockReason {
    NOT_LOGGED_IN,
    EXHAUSTED,
}
