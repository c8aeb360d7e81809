/*
 * Callback that asks navigate to move from the current route to the device-and-security route,
 * using the stored handler and navigation generation counter.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

internal class DeviceAndSecurityNavigation(
    private val route: ProfileSettingsRoute,
    private val onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
    private val routeNavigationGeneration: MutableIntState,
) : () -> Unit {
    override fun invoke() = navigate(
        route,
        onNavigate,
        routeNavigationGeneration,
        ProfileSettingsRoute.DEVICE_AND_SECURITY,
    )
}
