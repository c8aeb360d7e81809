/*
 * Immutable value pairing a clip with a source id and labels; topLabel is optional.
 */
package com.pelvania.mobile.lifecapsule

data class EditingCaptionTarget(
    val clip: LifeCapsuleClip,
    val sourceClipId: String,
    val topLabel: String? = null,
    val timeLabel: String,
)
