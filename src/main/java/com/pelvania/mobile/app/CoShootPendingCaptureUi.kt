package com.pelvania.mobile.app

/** A capture kept while it waits for its caption, under the scope it was taken in. */
data class CoShootPendingCaptureUi(
    val scopeKey: String,
    val photo: String,
    val aspectRatio: Float,
    val tapPoint: CoShootTapPointUi?,
    val watermark: String?,
)
