/*
 * Gives a Compose effect a cleanup step that does nothing.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.DisposableEffectResult

private class LiveKitTextureVideoTrackRenderer3NoOpDispose : DisposableEffectResult {
    override fun dispose() {
    }
}
