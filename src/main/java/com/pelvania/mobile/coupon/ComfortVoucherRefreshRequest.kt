/*
 * Callback that starts a user-requested view-model refresh and returns without waiting for it.
 */
package com.pelvania.mobile.coupon

internal class ComfortVoucherRefreshRequest(private val viewModel: ComfortVoucherViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh(ComfortVoucherRefreshReason.USER_REQUEST)
    }
}
