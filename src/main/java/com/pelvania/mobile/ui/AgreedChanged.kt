/*
 * Writes each boolean it is called with straight into the shared agreement state, with no other
 * checks or side effects.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

private class AgreedChanged(
    private val agreedState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        agreedState.value = it
    }
}
