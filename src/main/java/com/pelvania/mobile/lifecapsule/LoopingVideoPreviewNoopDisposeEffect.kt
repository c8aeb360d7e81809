/*
 * Supplies a dispose result that does nothing, for effects that need no cleanup.
 */
package com.pelvania.mobile.lifecapsule

import androidx.compose.runtime.DisposableEffectResult

private class LoopingVideoPreviewNoopDisposeEffect : DisposableEffectResult {
    override fun dispose() = Unit
}
