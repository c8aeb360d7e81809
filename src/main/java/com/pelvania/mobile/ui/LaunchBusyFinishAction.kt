/*
 * Clears the shared busy flag by setting it to false when invoked.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState

internal class LaunchBusyFinishAction(
    private val busyDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        busyDelegate.value = false
    }
}
