package com.pelvania.mobile.app

import com.pelvania.mobile.lifecapsule.coshoot.CoShootSlotKey

/** A co-shoot capture on screen: its slot and scope, the photo, frame ratio, tap and watermark. */
data class CoShootCaptureUi(
    val slotKey: CoShootSlotKey,
    val scopeKey: String,
    val photo: String,
    val aspectRatio: Float,
    val tapPoint: CoShootTapPointUi?,
    val watermark: String?,
)
