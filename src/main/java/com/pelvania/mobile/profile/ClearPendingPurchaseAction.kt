/*
 * Resets both pending-purchase states to null in one call, so the SKU id and channel are cleared
 * together.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class ClearPendingPurchaseAction(
    private val pendingPurchaseSkuIdState: MutableState<String?>,
    private val pendingPurchaseChannelState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pendingPurchaseSkuIdState.value = null
        pendingPurchaseChannelState.value = null
    }
}
