/*
 * Does the same forwarding as GoBackToPreviousRoute: invoking it passes the previous route, the
 * back-request callback and the generation counter unchanged to goBack.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

internal class GoBackToPreviousRouteFallback(
    private val previousRoute: ProfileSettingsRoute,
    private val onBackRequested: (Boolean) -> Boolean,
    private val routeNavigationGeneration: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        goBack(previousRoute, onBackRequested, routeNavigationGeneration)
    }
}
