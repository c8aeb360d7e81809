/*
 * Adapts a navigate call into a no-argument function object; each invoke passes the stored route,
 * callback and generation counter, with WALLET_CONSUMPTION_HISTORY as the fixed last argument.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

internal class NavigateAction68(
    private val route: ProfileSettingsRoute,
    private val onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
    private val routeNavigationGeneration: MutableIntState
) : () -> Unit {
    override fun invoke() {
        navigate(
            route,
            onNavigate,
            routeNavigationGeneration,
            ProfileSettingsRoute.WALLET_CONSUMPTION_HISTORY
        )
    }
}
