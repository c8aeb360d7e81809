/*
 * Callback that asks the view model to cancel membership auto-renewal.
 */
package com.pelvania.mobile.profile

private class RenderRoute70(
    private val viewModel: ProfileSettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelMembershipAutoRenew()
    }
}
