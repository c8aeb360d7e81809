package com.pelvania.mobile.lifecapsule

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal result that releases nothing and stops no camera work.
 */
private class CaptureNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
