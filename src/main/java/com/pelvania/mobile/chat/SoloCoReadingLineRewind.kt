/*
 * Jumps to a chosen line: on the active surface it sets the displayed line, then passes the same
 * index to onRewind; otherwise it does nothing.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class SoloCoReadingLineRewind(
    private val isActiveSurface: Boolean,
    private val onRewind: (Int) -> Unit,
    private val displayedLineIndex: MutableState<Int>,
) : (Int) -> Unit {
    override fun invoke(lineIndex: Int) {
        if (isActiveSurface) {
            displayedLineIndex.value = lineIndex
            onRewind(lineIndex)
        }
    }
}
