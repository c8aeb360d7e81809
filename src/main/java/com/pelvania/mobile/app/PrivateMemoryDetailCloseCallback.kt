/*
 * Updates private memory detail visibility only when this surface is active and its rendered
 * surface matches the displayed one.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

private class PrivateMemoryDetailCloseCallback(
    private val isActiveSurface: Boolean,
    private val renderedSurface: MobileAppShellSurface,
    private val displaySurface: MobileAppShellSurface,
    private val privateMemoryDetailVisible: MutableState<Boolean>,
    private val privateMemoryInitialItemId: MutableState<String?>
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        // Calls that fail either check leave both states untouched.
        if (isActiveSurface && renderedSurface == displaySurface) {
            privateMemoryDetailVisible.value = visible
            // Closing the detail also resets the initial item id to null, so it is not kept after
            // hiding.
            if (!visible) {
                privateMemoryInitialItemId.value = null
            }
        }
    }
}
