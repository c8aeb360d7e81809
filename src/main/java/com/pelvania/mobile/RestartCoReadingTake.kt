package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallViewModel

private class RestartCoReadingTake(
    private val viewModel: NativeCallViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.restartCoReadingTake()
    }
}
