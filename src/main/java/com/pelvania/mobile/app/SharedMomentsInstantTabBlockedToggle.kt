/*
 * Lets a Boolean callback set the local interaction-blocked flag only while the route surface is
 * active and the INSTANT tab is selected.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

internal class SharedMomentsInstantTabBlockedToggle(
    private val routeSurfaceActive: Boolean,
    private val selectedTab: MutableState<SharedMomentsChromeTab>,
    private val lifeScreenLocalInteractionBlocked: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Calls outside those conditions are dropped rather than clearing the flag, so a previous true
     * stays until a call that meets both conditions writes false.
     */
    override fun invoke(value: Boolean) {
        if (
            routeSurfaceActive &&
            selectedTab.value == SharedMomentsChromeTab.INSTANT
        ) {
            lifeScreenLocalInteractionBlocked.value = value
        }
    }
}
