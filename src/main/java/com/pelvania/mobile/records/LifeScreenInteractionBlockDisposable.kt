/*
 * Effect result that clears the interaction block when its effect leaves composition.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class LifeScreenInteractionBlockDisposable(
    private val latestOnInteractionBlockedChanged: State<(Boolean) -> Unit>
) : DisposableEffectResult {
    override fun dispose() {
        // Read through `State` at disposal, so the latest callback receives false.
        latestOnInteractionBlockedChanged.value(false)
    }
}
