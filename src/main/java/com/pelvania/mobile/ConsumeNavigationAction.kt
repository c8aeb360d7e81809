/*
 * Zero-argument callback telling the shell view model that its navigation has been consumed.
 */
package com.pelvania.mobile

import com.pelvania.mobile.app.MobileAppShellViewModel

internal class ConsumeNavigationAction(
    private val viewModel: MobileAppShellViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.consumeNavigation()
    }
}
