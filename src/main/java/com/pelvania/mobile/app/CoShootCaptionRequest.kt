package com.pelvania.mobile.app

import com.pelvania.mobile.lifecapsule.coshoot.CoShootSlotKey

/** A caption for a capture's slot, with the frame ratio and tap as hints for its placement. */
data class CoShootCaptionRequest(
    val slotKey: CoShootSlotKey,
    val photo: String,
    val caption: String,
    val aspectRatioHint: Float,
    val tapPointHint: CoShootTapPointUi?,
)
