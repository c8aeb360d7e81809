/*
 * Builds a disposal result that marks back gestures unavailable on leaving composition, but only
 * when embedded in a notebook.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.DisposableEffectResult

internal fun editScreenBackGestureDisposable(
    embeddedInNotebook: Boolean,
    onBackGestureAvailabilityChanged: (Boolean) -> Unit
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        if (embeddedInNotebook) {
            onBackGestureAvailabilityChanged(false)
        }
    }
}
