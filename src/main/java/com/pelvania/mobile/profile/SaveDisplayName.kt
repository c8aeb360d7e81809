/*
 * Wraps the view model's saveDisplayName call as a no-argument callback.
 */
package com.pelvania.mobile.profile

private class SaveDisplayName(
    private val viewModel: ProfileSettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.saveDisplayName()
    }
}
