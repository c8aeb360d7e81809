package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallViewModel

internal class ClearTerminalReason(
    private val viewModel: NativeCallViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearTerminalReason()
    }
}
