package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

/**
 * Confirms a re-record: closes the prompt, then rewinds to the first line.
 */
internal class SoloCoReadingRerecordRestart(
    private val onRewind: (Int) -> Unit,
    private val confirmRerecord: MutableState<Boolean>,
    private val displayedLineIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        confirmRerecord.value = false
        displayedLineIndex.value = 0
        onRewind(0)
    }
}
