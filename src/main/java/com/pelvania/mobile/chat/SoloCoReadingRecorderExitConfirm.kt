/*
 * Confirms leaving the recorder. It clears confirmExit first, so the prompt is closed, and then
 * calls onBack.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class SoloCoReadingRecorderExitConfirm(private val onBack: () -> Unit, private val confirmExit: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmExit.value = false
        onBack()
    }
}
