/*
 * Effect result whose dispose lets the parent views intercept touch events again.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.DisposableEffectResult

internal class PressToTalkDisposable(
    private val requestDisallowIntercept: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        requestDisallowIntercept(false)
    }
}
