/*
 * Pairs optional self and partner clips under one time label. sortHour defaults to
 * parseHour(timeLabel), or Int.MAX_VALUE when the hour can't be parsed.
 */
package com.pelvania.mobile.lifecapsule

internal data class StandardDetailSlot(
    val timeLabel: String,
    val selfClip: LifeCapsuleClip?,
    val partnerClip: LifeCapsuleClip?,
    val selfSubtitle: String = "",
    val partnerSubtitle: String = "",
    val sortHour: Int = parseHour(timeLabel) ?: Int.MAX_VALUE,
    val sequenceInHour: Int = 0,
)
