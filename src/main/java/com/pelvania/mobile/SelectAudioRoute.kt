package com.pelvania.mobile

import com.pelvania.mobile.call.NativeCallViewModel

internal class SelectAudioRoute(
    private val viewModel: NativeCallViewModel
) : (String) -> Unit {
    override fun invoke(route: String) {
        viewModel.selectAudioRoute(route)
    }
}
