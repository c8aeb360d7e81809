/*
 * Stores a dragged slider value without seeking; NativePreviewSeekAction later reads it and clears
 * it.
 */
package com.pelvania.mobile.call

import androidx.compose.runtime.MutableState

internal class NativePreviewSliderChangeListener(
    private val sliderOverrideMs: MutableState<Float?>,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        sliderOverrideMs.value = value
    }
}
