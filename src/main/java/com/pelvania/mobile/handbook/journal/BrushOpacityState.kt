/*
 * Creates a MutableState<Float> starting at 1f; each invoke returns its own state.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BrushOpacityState : () -> MutableState<Float> {
    override fun invoke(): MutableState<Float> = mutableStateOf(1f)
}
