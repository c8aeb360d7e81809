/*
 * Stores the reported height of a measured size, in pixels, into shared state; the width is
 * discarded.
 */
package com.pelvania.mobile.call

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

internal class NativeCoReadingControlsHeightListener(
    private val controlsHeightPx: MutableState<Int>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        controlsHeightPx.value = size.height
    }
}
