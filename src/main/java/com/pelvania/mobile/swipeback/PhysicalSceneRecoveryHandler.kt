/*
 * Hands a transaction ID to whatever recovery callback the State currently holds, reading it per
 * call.
 */
package com.pelvania.mobile.swipeback

import androidx.compose.runtime.State

internal class PhysicalSceneRecoveryHandler(
    private val onPhysicalSceneRecoveryState: State<(Long) -> Unit>,
) : (Long) -> Unit {
    override fun invoke(transactionId: Long) {
        onPhysicalSceneRecoveryState.value(transactionId)
    }
}
