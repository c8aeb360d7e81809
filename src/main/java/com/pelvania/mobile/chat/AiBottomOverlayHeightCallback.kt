/*
 * Writes each reported size's height, in pixels, into the shared mutable state and drops the
 * width.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

private class AiBottomOverlayHeightCallback(
    private val aiBottomOverlayHeightPx: MutableState<Int>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        aiBottomOverlayHeightPx.value = size.height
    }
}
