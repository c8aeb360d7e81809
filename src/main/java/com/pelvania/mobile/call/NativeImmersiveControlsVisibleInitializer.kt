/*
 * Each call returns a new state that starts at true, so the controls begin visible.
 */
package com.pelvania.mobile.call

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object NativeImmersiveControlsVisibleInitializer : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> =
        mutableStateOf(true)
}
