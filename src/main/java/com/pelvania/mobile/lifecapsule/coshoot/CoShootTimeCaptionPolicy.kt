/*
 * Holds the shared caption style, formats hours as caption text and shows the caption only when
 * the slot has renderable content.
 */
package com.pelvania.mobile.lifecapsule.coshoot

import java.util.Locale

val CO_SHOOT_TIME_CAPTION_STYLE = CoShootTimeCaptionStyle(
    hasContainer = false,
    hasShadow = false,
    letterSpacingSp = 1.6f,
)

fun coShootTimeCaption(hour: Int): String {
    require(hour in 0..23) { "Co-shoot caption hour must be between 0 and 23." }
    // Locale.ROOT keeps ASCII digits, so 7 gives 07:00.
    return String.format(Locale.ROOT, "%02d:00", hour)
}

fun shouldShowCoShootTimeCaption(slot: CoShootSlotState): Boolean = slot.hasRenderableContent
