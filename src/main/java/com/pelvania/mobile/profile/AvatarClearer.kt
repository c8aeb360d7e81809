/*
 * Adapts the view model's avatar clearing to a no-argument callback.
 */
package com.pelvania.mobile.profile

internal class AvatarClearer(
    private val viewModel: ProfileSettingsViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearAvatar()
    }
}
