/*
 * Binds a previous route, back handler and the navigation generation counter into a no-argument
 * callback that calls goBack with them.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

internal class BackToPreviousRouteAction2(
    private val previousRoute: ProfileSettingsRoute,
    private val onBackRequested: (Boolean) -> Boolean,
    private val routeNavigationGeneration: MutableIntState,
) : () -> Unit {
    override fun invoke() = goBack(
        previousRoute,
        onBackRequested,
        routeNavigationGeneration,
    )
}
