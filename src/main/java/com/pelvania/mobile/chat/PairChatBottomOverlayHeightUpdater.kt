/*
 * Writes the height of each IntSize it receives into the shared pixel-height state, replacing the
 * previous value and ignoring width.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

private class PairChatBottomOverlayHeightUpdater(
    private val bottomOverlayHeightPx: MutableState<Int>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        bottomOverlayHeightPx.value = size.height
    }
}
