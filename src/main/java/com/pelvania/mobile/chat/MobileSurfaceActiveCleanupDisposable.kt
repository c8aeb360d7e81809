/*
 * A DisposableEffect result that runs the optional cleanup lambda on dispose and does nothing when
 * the lambda is null.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.DisposableEffectResult

private class MobileSurfaceActiveCleanupDisposable(
    private val cleanup: (() -> Unit)?,
) : DisposableEffectResult {
    override fun dispose() {
        cleanup?.invoke()
    }
}
