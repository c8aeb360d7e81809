/*
 * Calls savePreferences on the held view model whenever it is invoked.
 */
package com.pelvania.mobile.profile

private class SavePreferencesAction59(
    private val viewModel: ProfileSettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.savePreferences()
    }
}
