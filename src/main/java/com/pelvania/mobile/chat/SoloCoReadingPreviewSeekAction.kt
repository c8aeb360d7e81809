/*
 * Seeks the preview to the pending slider value, rounded to whole milliseconds (1234.6 becomes
 * 1235), or to its current position if none is pending. Then it clears the pending value.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt

internal class SoloCoReadingPreviewSeekAction(
    private val previewPlayer: CoReadingPreviewPlayer,
    private val sliderOverrideMs: MutableState<Float?>
) : () -> Unit {
    override fun invoke() {
        previewPlayer.seekTo(
            sliderOverrideMs.value?.roundToInt()
                ?: previewPlayer.positionMs
        )
        sliderOverrideMs.value = null
    }
}
