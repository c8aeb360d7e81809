/*
 * Closes the exit confirmation by clearing confirmExit, leaving the recorder open.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class SoloCoReadingRecorderDismissExit(private val confirmExit: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        confirmExit.value = false
    }
}
