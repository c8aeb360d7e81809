/*
 * Callback that refreshes the consumption wallet history through the view model.
 */
package com.pelvania.mobile.profile

private class RenderRoute72(
    private val viewModel: ProfileSettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshWalletHistory("consumption")
    }
}
