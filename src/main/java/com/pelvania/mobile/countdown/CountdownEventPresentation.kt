/*
 * Wraps an event with whether it counts down and its day count, giving its direction and solo or
 * shared labels.
 */
package com.pelvania.mobile.countdown

data class CountdownEventPresentation(
    val event: CountdownEvent,
    val isCountdown: Boolean,
    val dayCount: Long
) {
    val directionLabel: String
        get() = if (isCountdown) "还有" else "已经"

    val relationshipLabel: String
        get() = if (event.isShared) "双人" else "单人"
}
