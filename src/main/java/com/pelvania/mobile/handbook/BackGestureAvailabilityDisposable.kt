/*
 * Reports the back gesture as unavailable when the enclosing Compose effect is disposed.
 */
package com.pelvania.mobile.handbook

import androidx.compose.runtime.DisposableEffectResult

class BackGestureAvailabilityDisposable(
    private val onBackGestureAvailabilityChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onBackGestureAvailabilityChanged(false)
    }
}
