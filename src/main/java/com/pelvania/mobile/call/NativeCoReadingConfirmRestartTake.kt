/*
 * Sets the shared restart-confirmation flag to true on each call; nothing here resets it.
 */
package com.pelvania.mobile.call

import androidx.compose.runtime.MutableState

internal class NativeCoReadingConfirmRestartTake(
    private val confirmRestartTake: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmRestartTake.value = true
    }
}
