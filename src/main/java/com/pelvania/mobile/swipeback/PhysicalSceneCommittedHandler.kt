/*
 * Forwards a committed transaction ID to the lambda held in the State, looked up on every call.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.State

internal class PhysicalSceneCommittedHandler(
    private val onPhysicalSceneCommittedState: State<(Long) -> Unit>,
) : (Long) -> Unit {
    override fun invoke(transactionId: Long) {
        onPhysicalSceneCommittedState.value(transactionId)
    }
}
