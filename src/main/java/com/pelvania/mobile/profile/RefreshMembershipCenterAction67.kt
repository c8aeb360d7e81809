/*
 * Calls refreshMembershipCenter on the held view model each time it is invoked.
 */
package com.pelvania.mobile.profile

private class RefreshMembershipCenterAction67(
    private val viewModel: ProfileSettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshMembershipCenter()
    }
}
