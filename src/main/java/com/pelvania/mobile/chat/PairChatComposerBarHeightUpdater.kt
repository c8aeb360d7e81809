/*
 * Writes the height of each IntSize it receives into the shared composer-bar pixel-height state,
 * ignoring width.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

private class PairChatComposerBarHeightUpdater(
    private val composerBarHeightPx: MutableState<Int>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        composerBarHeightPx.value = size.height
    }
}
