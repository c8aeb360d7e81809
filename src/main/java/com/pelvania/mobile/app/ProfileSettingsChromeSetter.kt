/*
 * Writes the profile settings chrome visibility into shared Compose state, but only from a surface
 * that is both active and the one being displayed.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

internal class ProfileSettingsChromeSetter(
    private val isActiveSurface: Boolean,
    private val renderedSurface: MobileAppShellSurface,
    private val displaySurface: MobileAppShellSurface,
    private val profileSettingsChromeVisible: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        // Both checks use values fixed at construction. If the surface is active but
        // renderedSurface differs from displaySurface, every call is ignored.
        if (isActiveSurface && renderedSurface == displaySurface) {
            profileSettingsChromeVisible.value = visible
        }
    }
}
