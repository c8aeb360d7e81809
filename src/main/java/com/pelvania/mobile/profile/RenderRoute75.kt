/*
 * Callback that refreshes the recharge wallet history through the view model.
 */
package com.pelvania.mobile.profile

private class RenderRoute75(
    private val viewModel: ProfileSettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshWalletHistory("recharge")
    }
}
