/*
 * Derives dates, hours and time labels in the fixed Asia/Shanghai business zone, whatever the
 * device's default zone is.
 */
package com.pelvania.mobile.lifecapsule

import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

val LIFE_CAPSULE_BUSINESS_ZONE: ZoneId = ZoneId.of("Asia/Shanghai")

/**
 * A fixed Clock can be passed in. Only its instant is used, so the clock's own zone never changes
 * the date.
 */
fun lifeCapsuleBusinessDate(
    clock: Clock = Clock.system(LIFE_CAPSULE_BUSINESS_ZONE),
): LocalDate {
    return clock.instant()
        .atZone(LIFE_CAPSULE_BUSINESS_ZONE)
        .toLocalDate()
}

fun lifeCapsuleBusinessHour(
    clock: Clock = Clock.system(LIFE_CAPSULE_BUSINESS_ZONE),
): Int {
    return clock.instant()
        .atZone(LIFE_CAPSULE_BUSINESS_ZONE)
        .hour
}

fun lifeCapsuleBusinessTimeLabel(instant: Instant = Instant.now()): String {
    val time = instant.atZone(LIFE_CAPSULE_BUSINESS_ZONE).toLocalTime()
    // Zero-pads both fields, so 9:05 becomes "09:05".
    return "%02d:%02d".format(time.hour, time.minute)
}
