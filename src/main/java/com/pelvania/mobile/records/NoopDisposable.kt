/*
 * A disposable effect result whose `dispose` does nothing, for effects that need no cleanup.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.DisposableEffectResult

private class NoopDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
