/*
 * Callback that asks the view model to load more recharge wallet history.
 */
package com.pelvania.mobile.profile

private class RenderRoute76(
    private val viewModel: ProfileSettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreWalletHistory("recharge")
    }
}
