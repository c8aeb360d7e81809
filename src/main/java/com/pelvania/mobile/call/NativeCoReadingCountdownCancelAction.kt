/*
 * Clears the countdown seconds to null, then calls the cancel callback, in that order.
 */
package com.pelvania.mobile.call

import androidx.compose.runtime.MutableState

internal class NativeCoReadingCountdownCancelAction(
    private val onCancelCoReadingCountdown: () -> Unit,
    private val countdownSeconds: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        countdownSeconds.value = null
        onCancelCoReadingCountdown()
    }
}
