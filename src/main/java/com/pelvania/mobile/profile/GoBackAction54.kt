/*
 * Turns a goBack call into a no-argument function: every invoke passes the held previous route,
 * back callback and generation counter unchanged.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

private class GoBackAction54(
    private val previousRoute: ProfileSettingsRoute,
    private val onBackRequested: (Boolean) -> Boolean,
    private val routeNavigationGeneration: MutableIntState
) : () -> Unit {
    override fun invoke() {
        goBack(
            previousRoute,
            onBackRequested,
            routeNavigationGeneration
        )
    }
}
