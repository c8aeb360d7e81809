/*
 * Reads the current instant from a Clock and splits it into date and hour in the life-capsule
 * business zone, keeping the raw instant too.
 */
package com.pelvania.mobile.debug

import com.pelvania.mobile.lifecapsule.LIFE_CAPSULE_BUSINESS_ZONE
import java.time.Clock
import java.time.ZoneId

internal val NATIVE_DEBUG_LIFE_CAPSULE_ZONE: ZoneId = LIFE_CAPSULE_BUSINESS_ZONE

internal fun nativeDebugLifeCapsuleTime(clock: Clock): NativeDebugLifeCapsuleTime {
    // Reading the clock once keeps date, hour and instant consistent with each other.
    val instant = clock.instant()
    val zoned = instant.atZone(NATIVE_DEBUG_LIFE_CAPSULE_ZONE)
    return NativeDebugLifeCapsuleTime(
        date = zoned.toLocalDate(),
        hour = zoned.hour,
        instant = instant,
    )
}
