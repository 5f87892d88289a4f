/*
 * Decides whether a generation may run by checking in a fixed order, where the first match
 * returns: login, then subscription, then remaining minutes, then video length.
 */
package com.seltaren.android.domain.pipeline

import com.seltaren.android.domain.model.Session
import com.seltaren.android.domain.model.UserProfile

/**
 * 配额预检（纯 Kotlin，无 Android 依赖）：判定是否放行生成。
 *
 * 未登录一律拦截；订阅用户直接放行；其余用户剩余时长低于 [MIN_MINUTES] 分钟时拦截，
 * 否则单视频生成时长上限为 [FREE_MINUTES] 分钟。
 */
class QuotaGate {

    fun evaluate(
        session: Session,
        profile: UserProfile?,
        isSubscribed: Boolean,
        videoDurationMs: Long,
    ): QuotaDecision {
        if (!session.isLoggedIn) {
            return QuotaDecision.Blocked(QuotaBlockReason.NOT_LOGGED_IN)
        }
        // 缺少用户资料时按剩余 0 分钟处理。
        val remaining = profile?.remainingMinutes ?: 0
        // Subscription is checked before remaining minutes, so a subscriber without a profile is
        // still allowed.
        if (isSubscribed) {
            return QuotaDecision.Allowed
        }
        if (remaining < MIN_MINUTES) {
            return QuotaDecision.Blocked(QuotaBlockReason.EXHAUSTED)
        }
        // The cap is 300000ms, so a 10-minute video gets Truncated(300000) and one of exactly 5
        // minutes is Allowed.
        val allowedMs = FREE_MINUTES * MINUTE_MS
        return if (videoDurationMs > allowedMs) QuotaDecision.Truncated(allowedMs) else QuotaDecision.Allowed
    }

    companion object {
        const val MIN_MINUTES = 5
        /** 非订阅用户单视频生成时长上限（分钟）。 */
        const val FREE_MINUTES = 5
        private const val MINUTE_MS = 60_000L
    }
}
