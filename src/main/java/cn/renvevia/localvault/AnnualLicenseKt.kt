/*
 * Turns a trial start, the current time and an optional verified licence end into an Access, doing
 * calendar math at a fixed UTC+8 offset.
 */
@file:JvmName("AnnualLicenseKt")

package cn.renvevia.localvault

import java.time.Instant
import java.time.ZoneOffset

val billingZone: ZoneOffset = ZoneOffset.ofHours(8)

fun accessAt(start: Long, now: Long, paidEnd: Long?): Access {
    // Any licence end overrides the trial, even after it has passed.
    paidEnd?.let { return Access(if (now < it) Term.PAID else Term.EXPIRED, it, now) }
    val trialEnd = Instant.ofEpochMilli(start).atOffset(billingZone)
        .plusMonths(1).toInstant().toEpochMilli()
    // Three days of grace after the trial.
    val graceEnd = trialEnd + 259_200_000L
    return when {
        now < trialEnd -> Access(Term.TRIAL, trialEnd, now)
        now < graceEnd -> Access(Term.GRACE, graceEnd, now)
        else -> Access(Term.EXPIRED, graceEnd, now)
    }
}
