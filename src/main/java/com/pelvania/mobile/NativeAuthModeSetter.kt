/*
 * Turns the auth session view model into a one-argument callback that forwards each requested
 * NativeAuthMode to setMode.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.AuthSessionViewModel
import com.pelvania.mobile.ui.NativeAuthMode

internal class NativeAuthModeSetter(
    private val viewModel: AuthSessionViewModel,
) : (NativeAuthMode) -> Unit {
    override fun invoke(mode: NativeAuthMode) {
        viewModel.setMode(mode)
    }
}
