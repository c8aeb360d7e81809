/*
 * Ignores the tap position and asks the view model to collapse the expanded coupon.
 */
package com.pelvania.mobile.coupon

import androidx.compose.ui.geometry.Offset

internal class ComfortVoucherDismissOnTap(
    private val viewModel: ComfortVoucherViewModel,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        viewModel.dismissExpandedCoupon()
    }
}
