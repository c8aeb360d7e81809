/*
 * Publishes whether Shared Moments navigation is blocked, but only when this surface is active and
 * the rendered surface equals the display surface.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

internal class SharedMomentsNavigationBlockedHandler(
    private val isActiveSurface: Boolean,
    private val renderedSurface: MobileAppShellSurface,
    private val displaySurface: MobileAppShellSurface,
    private val sharedMomentsNavigationBlockedDelegate: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(blocked: Boolean) {
        // Outside this condition, neither true nor false is written, so the flag keeps its
        // previous value.
        if (isActiveSurface && renderedSurface == displaySurface) {
            sharedMomentsNavigationBlockedDelegate.value = blocked
        }
    }
}
