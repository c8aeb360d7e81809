/*
 * Builds a click handler that clears the pending purchase SKU and channel, then forwards product
 * and channel to onRechargeClick.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.commerce.PelvaniaCommerceProduct

private fun RechargeAndClearPendingAction(
    onRechargeClick: (PelvaniaCommerceProduct, String) -> Unit,
    product: PelvaniaCommerceProduct,
    channel: String,
    pendingPurchaseSkuIdState: MutableState<String?>,
    pendingPurchaseChannelState: MutableState<String?>,
): () -> Unit = {
    pendingPurchaseSkuIdState.value = null
    pendingPurchaseChannelState.value = null
    onRechargeClick(product, channel)
}
