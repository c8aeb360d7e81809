/*
 * Builds a handler that stores a product's skuId and the given channel as the pending purchase,
 * the reverse of RechargeAndClearPendingAction, which sets both back to null.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.commerce.PelvaniaCommerceProduct

private fun SetPendingPurchaseAction(
    pendingPurchaseSkuIdState: MutableState<String?>,
    pendingPurchaseChannelState: MutableState<String?>,
): (PelvaniaCommerceProduct, String) -> Unit = { product, channel ->
    pendingPurchaseSkuIdState.value = product.skuId
    pendingPurchaseChannelState.value = channel
}
