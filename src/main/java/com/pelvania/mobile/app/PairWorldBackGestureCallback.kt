/*
 * Writes the received enabled flag straight into the shared pair world back gesture state.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

private class PairWorldBackGestureCallback(
    private val pairWorldBackGestureEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        pairWorldBackGestureEnabled.value = enabled
    }
}
