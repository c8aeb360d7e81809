/*
 * Exposes navigation from the current route to the change-password route as a no-argument
 * callback, passing the handler and generation counter to navigate.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

internal class ChangePasswordNavigation(
    private val route: ProfileSettingsRoute,
    private val onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
    private val routeNavigationGeneration: MutableIntState,
) : () -> Unit {
    override fun invoke() = navigate(
        route,
        onNavigate,
        routeNavigationGeneration,
        ProfileSettingsRoute.CHANGE_PASSWORD,
    )
}
