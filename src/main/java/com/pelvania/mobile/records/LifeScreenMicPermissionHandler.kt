/*
 * Callback for the microphone permission result that shows a message on the life screen.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.State

internal class LifeScreenMicPermissionHandler(
    private val latestSurfaceActive: State<Boolean>,
    private val viewModel: LifeScreenViewModel
) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        // Ignores results that arrive after the surface is inactive. Both outcomes go through
        // `showLifeScreenError`.
        if (!latestSurfaceActive.value) return
        if (granted) {
            viewModel.showLifeScreenError("麦克风权限已开启，请再次点击录音。")
        } else {
            viewModel.showLifeScreenError("声音明信片需要麦克风权限。")
        }
    }
}
