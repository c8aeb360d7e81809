/*
 * Disposal result for effects that registered nothing and need no cleanup.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
