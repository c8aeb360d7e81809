/*
 * Closes the re-record confirmation by clearing its flag, with no rewind.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class SoloCoReadingRerecordDismiss(
    private val confirmRerecord: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmRerecord.value = false
    }
}
