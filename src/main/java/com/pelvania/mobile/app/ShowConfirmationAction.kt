/*
 * Sets the shared confirmationVisible state to true on each call, never back to false.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

/** Makes the confirmation visible. */
private class ShowConfirmationAction(
    private val confirmationVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        confirmationVisible.value = true
    }
}
