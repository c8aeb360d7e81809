/*
 * Effect cleanup that switches the view model's realtime mode off when the effect leaves
 * composition or restarts.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.DisposableEffectResult

internal class RealtimeDisposable(
    private val viewModel: WorldFeedViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.setRealtimeActive(false)
    }
}
