/*
 * Holds the co-shoot time zone, plus a slot lookup that returns an empty state for any key without
 * an entry.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import com.pelvania.mobile.lifecapsule.LIFE_CAPSULE_BUSINESS_ZONE
import java.time.ZoneId

val CO_SHOOT_BUSINESS_ZONE: ZoneId = LIFE_CAPSULE_BUSINESS_ZONE

fun CoShootUiState.slotState(key: CoShootSlotKey): CoShootSlotState {
    return slots[key] ?: CoShootSlotState(key = key)
}
