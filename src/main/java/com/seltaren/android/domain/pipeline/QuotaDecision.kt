/*
 * Result of QuotaGate.evaluate: allow in full, allow but cut generation to allowedMs, or block
 * with a reason.
 */
package com.seltaren.android.domain.pipeline

sealed interface QuotaDecision {
    /** 可放行，无截断。 */
    data object Allowed : QuotaDecision

    /** 可放行但需按 [allowedMs] 毫秒截断生成。 */
    data class Truncated(val allowedMs: Long) : QuotaDecision

    /** 拦截，附带原因。 */
    data class Blocked(val reason: QuotaBlockReason) : QuotaDecision
}
