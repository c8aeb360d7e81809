/*
 * Applies a requested co-reading chrome visibility to shared state, but only from the active
 * surface.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

private class CoReadingChromeVisibilityAction(
    private val isActiveSurface: Boolean,
    private val renderedSurface: MobileAppShellSurface,
    private val displaySurface: MobileAppShellSurface,
    private val coReadingRecordsChromeVisible: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(requestedVisible: Boolean) {
        // Both conditions are fixed at construction, and if either fails, for example when the
        // rendered and displayed surfaces differ, the request is dropped without notice.
        if (isActiveSurface && renderedSurface == displaySurface) {
            coReadingRecordsChromeVisible.value = requestedVisible
        }
    }
}
