package cn.renvevia.localvault

import java.time.Instant

/**
 * Offline access entitlement.
 * - First use includes a one-month trial.
 * - After that, there are 3 extra days of grace.
 * - A paid licence is valid until the end date it was signed for.
 */
data class Access(val term: Term, val end: Long, val now: Long) {
    val allowed: Boolean get() = term != Term.EXPIRED

    // Whole days left, rounded up.
    val days: Long get() = ((end - now + 86_399_999L) / 86_400_000L).coerceAtLeast(0)

    val summary: String get() = when (term) {
        Term.TRIAL -> "免费试用 · 剩余 ${days} 天"
        Term.GRACE -> "试用已结束 · 宽限剩余 ${days} 天"
        // A paid end is midnight of its signed date in billingZone, so end - 1 shows the day
        // before, the last day still valid.
        Term.PAID -> "年订阅 · 有效至 ${
            Instant.ofEpochMilli(end - 1).atOffset(billingZone).toLocalDate()
        }"
        Term.EXPIRED -> "使用期限已结束"
    }
}
