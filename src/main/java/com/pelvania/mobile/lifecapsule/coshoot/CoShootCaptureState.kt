package com.pelvania.mobile.lifecapsule.coshoot

/**
 * Immutable capture snapshot; generation ties a preview result to the capture that started it in
 * canAcceptCoShootCapturePreview.
 */
data class CoShootCaptureState(
    val status: CoShootCaptureStatus = CoShootCaptureStatus.IDLE,
    val activeSlot: CoShootSlotKey? = null,
    val localPreviewUri: String? = null,
    val previewDurationSeconds: Int = CO_SHOOT_CAPTURE_DURATION_SECONDS,
    val generation: Long = 0L,
    val retryAllowed: Boolean = true,
    val errorMessage: String? = null
)
