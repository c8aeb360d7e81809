/*
 * Passes each display-name draft string to the view model's updateDisplayNameDraft as a callback.
 */
package com.pelvania.mobile.profile

private class UpdateDisplayNameDraft(
    private val viewModel: ProfileSettingsViewModel,
) : (String) -> Unit {
    override fun invoke(displayName: String) {
        viewModel.updateDisplayNameDraft(displayName)
    }
}
