/*
 * Has the same body as GoBackFromRouteA: a no-argument callback that calls goBack with the held
 * previous route, back handler and generation counter.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

private class GoBackFromRouteB(
    private val previousRoute: ProfileSettingsRoute,
    private val onBackRequested: (Boolean) -> Boolean,
    private val routeNavigationGeneration: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        goBack(previousRoute, onBackRequested, routeNavigationGeneration)
    }
}
