/*
 * Handles a chosen membership product: each call first reports the product's skuId through the
 * click callback, then asks the view model to prepare the purchase with that skuId and channel.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.commerce.PelvaniaCommerceProduct

private class PrepareMembershipPurchaseAction65(
    private val onPelvaniaCreditPurchaseClick: (String) -> Unit,
    private val viewModel: ProfileSettingsViewModel
) : (PelvaniaCommerceProduct, String) -> Unit {
    override fun invoke(product: PelvaniaCommerceProduct, channel: String) {
        onPelvaniaCreditPurchaseClick(product.skuId)
        viewModel.prepareMembershipPurchase(
            product.skuId,
            channel
        )
    }
}
