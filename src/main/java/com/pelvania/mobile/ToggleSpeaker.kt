package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallViewModel

internal class ToggleSpeaker(
    private val viewModel: NativeCallViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleSpeaker()
    }
}
