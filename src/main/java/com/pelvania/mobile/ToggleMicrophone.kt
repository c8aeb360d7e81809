package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallViewModel

private class ToggleMicrophone(
    private val viewModel: NativeCallViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleMicrophone()
    }
}
