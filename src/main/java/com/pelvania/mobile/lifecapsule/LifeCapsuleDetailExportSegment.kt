/*
 * One labelled export time slot pairing optional self and partner clips with a millisecond
 * duration.
 */
package com.pelvania.mobile.lifecapsule

internal data class LifeCapsuleDetailExportSegment(
    val timeLabel: String,
    val selfClip: LifeCapsuleClip?,
    val partnerClip: LifeCapsuleClip?,
    val durationMs: Long,
)
