/*
 * Cleanup returned from a DisposableEffect: on disposal it releases the audio controller first and
 * then cancels the view model's active loads.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.DisposableEffectResult

private class LifeScreenContentDisposable(
    private val audioController: LifeScreenAudioController,
    private val viewModel: LifeScreenViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        audioController.release()
        viewModel.cancelActiveLoads()
    }
}
