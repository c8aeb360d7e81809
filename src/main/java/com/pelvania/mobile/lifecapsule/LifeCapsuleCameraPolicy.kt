package com.pelvania.mobile.lifecapsule

internal fun lifeCapsuleZoomRatioAfterGesture(
    currentRatio: Float,
    zoomChange: Float
): Float {
    // A NaN ratio becomes 1, and a NaN or non-positive change is ignored. The result stays in
    // 1..4: 3.5 × 1.5 = 5.25 clamps to 4.
    return ((currentRatio.takeIf { !it.isNaN() }?.coerceIn(1f, 4f) ?: 1f) *
        (zoomChange.takeIf { !it.isNaN() && it > 0f } ?: 1f))
        .coerceIn(1f, 4f)
}

internal fun lifeCapsuleCaptureProgress(
    elapsedMillis: Long,
    durationMillis: Long
): Float {
    // Durations under 1 ms count as 1, avoiding division by zero.
    val safeDuration = durationMillis.coerceAtLeast(1L)
    return (elapsedMillis.coerceAtLeast(0L).toDouble() / safeDuration)
        .coerceIn(0.0, 1.0)
        .toFloat()
}

internal fun lifeCapsuleCaptureDeadlineReached(
    elapsedMillis: Long,
    durationMillis: Long
): Boolean {
    return elapsedMillis >= durationMillis.coerceAtLeast(1L)
}

/**
 * A finished recording counts only while its viewport is still active and it answers the latest
 * recording request.
 */
internal fun shouldAcceptLifeCapsuleRecordingFinalize(
    viewportActive: Boolean,
    activeRequestToken: Int,
    finalizedRequestToken: Int,
): Boolean = viewportActive && activeRequestToken == finalizedRequestToken

/**
 * The camera's target rotation is the display's Surface rotation; a missing display or an
 * unknown value gives null.
 */
internal fun lifeCapsuleCameraTargetRotation(displayRotation: Int?): Int? =
    displayRotation?.takeIf {
        it in setOf(android.view.Surface.ROTATION_0, android.view.Surface.ROTATION_90, android.view.Surface.ROTATION_180, android.view.Surface.ROTATION_270)
    }
