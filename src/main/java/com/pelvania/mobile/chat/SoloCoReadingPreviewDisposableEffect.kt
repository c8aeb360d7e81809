/*
 * A disposal result whose dispose does nothing, for effects with nothing to release.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.DisposableEffectResult

private class SoloCoReadingPreviewDisposableEffect : DisposableEffectResult {
    override fun dispose() {}
}
