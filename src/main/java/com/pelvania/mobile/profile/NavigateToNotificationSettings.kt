/*
 * Turns navigate into a no-argument callback that always targets NOTIFICATION_SETTINGS, passing
 * the held current route, navigation handler and shared generation counter ahead of that fixed
 * target.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

internal class NavigateToNotificationSettings(
    private val route: ProfileSettingsRoute,
    private val onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
    private val routeNavigationGeneration: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        navigate(
            route,
            onNavigate,
            routeNavigationGeneration,
            ProfileSettingsRoute.NOTIFICATION_SETTINGS,
        )
    }
}
