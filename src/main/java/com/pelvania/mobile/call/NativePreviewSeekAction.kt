/*
 * Seeks the preview player to the pending slider value, notifies the owner, then clears that
 * value.
 */
package com.pelvania.mobile.call

import androidx.compose.runtime.MutableState
import com.pelvania.mobile.chat.CoReadingPreviewPlayer
import kotlin.math.roundToInt

internal class NativePreviewSeekAction(
    private val previewPlayer: CoReadingPreviewPlayer,
    private val onSeekPreview: (Int) -> Unit,
    private val sliderOverrideMs: MutableState<Float?>,
) : () -> Unit {
    override fun invoke() {
        val override = sliderOverrideMs.value
        // For example, a pending 1234.6 rounds to 1235; with no pending value the current position
        // is used.
        val targetMs =
            override?.roundToInt() ?: previewPlayer.positionMs
        previewPlayer.seekTo(targetMs)
        onSeekPreview(targetMs)
        sliderOverrideMs.value = null
    }
}
