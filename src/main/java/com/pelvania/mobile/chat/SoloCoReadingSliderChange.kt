/*
 * Stores each slider move as a pending position, which SoloCoReadingPreviewSeekAction later
 * applies and clears.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class SoloCoReadingSliderChange(
    private val sliderOverrideMs: MutableState<Float?>
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        sliderOverrideMs.value = value
    }
}
