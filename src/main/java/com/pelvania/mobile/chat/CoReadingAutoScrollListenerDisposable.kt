/*
 * Wraps a touch-exploration listener so that disposing a Compose effect unregisters it.
 */
package com.pelvania.mobile.chat

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult

private class CoReadingAutoScrollListenerDisposable(
    private val accessibility: AccessibilityManager,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        accessibility.removeTouchExplorationStateChangeListener(listener)
    }
}
