package com.pelvania.mobile.coupon

private class ComfortVoucherRefreshRequest(private val viewModel: ComfortVoucherViewModel) : () -> Unit {
    override fun invoke() {
        // The refresh is not awaited, so invoke returns before loading completes.
        viewModel.refresh(ComfortVoucherRefreshReason.USER_REQUEST)
    }
}
