package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallViewModel

internal class ToggleMicrophone(
    private val viewModel: NativeCallViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleMicrophone()
    }
}
