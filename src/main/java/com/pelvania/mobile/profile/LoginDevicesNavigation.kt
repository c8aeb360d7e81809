/*
 * A no-argument callback that passes the current route, the navigate callback and the shared
 * generation counter to navigate, targeting LOGIN_DEVICES.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

internal class LoginDevicesNavigation(
    private val route: ProfileSettingsRoute,
    private val onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
    private val routeNavigationGeneration: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        navigate(route, onNavigate, routeNavigationGeneration, ProfileSettingsRoute.LOGIN_DEVICES)
    }
}
