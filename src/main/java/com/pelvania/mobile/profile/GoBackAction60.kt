/*
 * Wraps a call to goBack as a no-argument function object, passing the stored previous route, back
 * callback and generation counter each time.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

private class GoBackAction60(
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
