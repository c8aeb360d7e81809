/*
 * Produces a new mutable integer state that starts at zero each time it is invoked.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

private data object ProfileSettingsRouteNavigationGeneration : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
