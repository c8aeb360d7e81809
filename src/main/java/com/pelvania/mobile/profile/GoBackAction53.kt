/*
 * No-argument function object that forwards its stored previous route, back callback and shared
 * generation counter, in that order, to goBack.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState

private class GoBackAction53(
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
