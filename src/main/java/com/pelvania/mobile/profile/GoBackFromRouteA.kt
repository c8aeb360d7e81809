/*
 * Turns goBack into a no-argument callback that passes the held previous route, back handler and
 * shared MutableIntState generation counter on each call.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

private class GoBackFromRouteA(
    private val previousRoute: ProfileSettingsRoute,
    private val onBackRequested: (Boolean) -> Boolean,
    private val routeNavigationGeneration: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        goBack(previousRoute, onBackRequested, routeNavigationGeneration)
    }
}
