/*
 * A no-argument callback that passes the current route, the navigate callback and the shared
 * generation counter to navigate, with MEMBERSHIP_CENTER as the target route.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

internal class MembershipCenterNavigation(
    private val route: ProfileSettingsRoute,
    private val onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
    private val routeNavigationGeneration: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        navigate(route, onNavigate, routeNavigationGeneration, ProfileSettingsRoute.MEMBERSHIP_CENTER)
    }
}
