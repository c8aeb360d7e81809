/*
 * A no-argument callback that clears both the plan-kind and participant-mode filter states by
 * setting them to null.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState

internal class ClearFilterAction(
    private val planKindState: MutableState<String?>,
    private val participantModeState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        planKindState.value = null
        participantModeState.value = null
    }

}
