/*
 * Supplies the cleanup half of a Compose disposable effect that may report capture as ended when
 * the effect leaves composition.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

/**
 * Each field is a State, read only inside dispose, so the decision uses the latest overlay, active
 * and generation values rather than those at construction.
 */
private class SharedMomentsCaptureClearOnDispose(
    private val latestCaptureOverlayVisible: State<Boolean>,
    private val latestCaptureActive: State<Boolean>,
    private val latestOnCaptureActiveChanged: State<(Boolean, Any?) -> Unit>,
    private val latestCaptureOwnerGeneration: State<Any?>,
) : DisposableEffectResult {
    override fun dispose() {
        if (
            shouldClearSharedMomentsCaptureOnDispose(
                captureOverlayVisible = latestCaptureOverlayVisible.value,
                captureActive = latestCaptureActive.value,
            )
        ) {
            // Reached only when the helper returns true; the callback receives false with the
            // current owner generation.
            latestOnCaptureActiveChanged.value(false, latestCaptureOwnerGeneration.value)
        }
    }
}
