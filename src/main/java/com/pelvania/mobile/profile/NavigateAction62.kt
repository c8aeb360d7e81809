/*
 * Adapts a navigate call into a no-argument function object; each invoke passes the stored route,
 * callback and generation counter, with WALLET_MANAGEMENT as the fixed last argument.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

private class NavigateAction62(
    private val route: ProfileSettingsRoute,
    private val onNavigate: (ProfileSettingsRoute, Boolean) -> Boolean,
    private val routeNavigationGeneration: MutableIntState
) : () -> Unit {
    override fun invoke() {
        navigate(
            route,
            onNavigate,
            routeNavigationGeneration,
            ProfileSettingsRoute.WALLET_MANAGEMENT
        )
    }
}
