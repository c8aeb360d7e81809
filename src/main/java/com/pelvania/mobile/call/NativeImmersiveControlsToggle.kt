/*
 * Flips controls visibility by writing the negation of its current value.
 */
package com.pelvania.mobile.call

import androidx.compose.runtime.MutableState

internal class NativeImmersiveControlsToggle(
    private val controlsVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        controlsVisible.value = !controlsVisible.value
    }
}
