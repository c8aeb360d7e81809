/*
 * Gives a Compose DisposableEffect a result whose dispose does nothing.
 */
package com.pelvania.mobile.lifecapsule

import androidx.compose.runtime.DisposableEffectResult

internal class CaptureNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
