/*
 * Back callback that stores the previous route, the back-request handler and the shared generation
 * counter, and forwards them to goBack on each invocation.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

private class RenderRoute74Back(
    private val previousRoute: ProfileSettingsRoute,
    private val onBackRequested: (Boolean) -> Boolean,
    private val routeNavigationGeneration: MutableIntState
) : () -> Unit {
    override fun invoke() = goBack(
        previousRoute = previousRoute,
        onBackRequested = onBackRequested,
        routeNavigationGeneration = routeNavigationGeneration
    )
}
