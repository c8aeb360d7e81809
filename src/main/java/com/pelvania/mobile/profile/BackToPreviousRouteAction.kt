/*
 * Wraps a back request as a no-argument callback, handing the previous route, back handler and
 * navigation generation counter to goBack.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

internal class BackToPreviousRouteAction(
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
