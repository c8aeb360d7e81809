/*
 * Dismiss handler that only hides the confirmation by setting the shared visibility flag to false.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState

internal class DismissAction(
    private val confirmationVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmationVisible.value = false
    }
}
