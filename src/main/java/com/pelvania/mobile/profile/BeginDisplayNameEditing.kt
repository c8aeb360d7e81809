/*
 * Wraps the view model's start of display-name editing as a no-argument callback.
 */
package com.pelvania.mobile.profile

private class BeginDisplayNameEditing(
    private val viewModel: ProfileSettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.beginDisplayNameEditing()
    }
}
