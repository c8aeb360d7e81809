/*
 * Forwards current password, new password and confirmation, in that order, to the view model's
 * setPassword.
 */
package com.pelvania.mobile.profile

private class SetPassword(
    private val viewModel: ProfileSettingsViewModel,
) : (String, String, String) -> Unit {
    override fun invoke(currentPassword: String, password: String, confirmPassword: String) {
        viewModel.setPassword(currentPassword, password, confirmPassword)
    }
}
