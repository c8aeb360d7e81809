/*
 * Callback that asks the view model to load more consumption wallet history.
 */
package com.pelvania.mobile.profile

private class RenderRoute73(
    private val viewModel: ProfileSettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreWalletHistory("consumption")
    }
}
