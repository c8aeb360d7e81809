/*
 * A DisposableEffect result with nothing to release on dispose.
 */
package com.pelvania.mobile.lifecapsule

import androidx.compose.runtime.DisposableEffectResult

private class ViewportNoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
