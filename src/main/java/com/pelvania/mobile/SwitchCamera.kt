package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallViewModel

private class SwitchCamera(
    private val viewModel: NativeCallViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.switchCamera()
    }
}
