/*
 * A no-argument callback that, when invoked, passes the stored previous route, the back-request
 * callback and the shared generation counter to goBack.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

internal class GoBackToPreviousRoute(
    private val previousRoute: ProfileSettingsRoute,
    private val onBackRequested: (Boolean) -> Boolean,
    private val routeNavigationGeneration: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        goBack(previousRoute, onBackRequested, routeNavigationGeneration)
    }
}
