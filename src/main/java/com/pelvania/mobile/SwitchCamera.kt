package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallViewModel

internal class SwitchCamera(
    private val viewModel: NativeCallViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.switchCamera()
    }
}
