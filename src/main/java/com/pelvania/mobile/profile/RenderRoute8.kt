/*
 * Callback that calls the view model's refresh each time it is invoked.
 */
package com.pelvania.mobile.profile

private class RenderRoute8(
    private val viewModel: ProfileSettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
