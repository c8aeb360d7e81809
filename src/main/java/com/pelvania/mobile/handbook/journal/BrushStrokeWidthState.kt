/*
 * Creates a MutableState<Float> starting at 6f; holders must share one returned instance.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BrushStrokeWidthState : () -> MutableState<Float> {
    override fun invoke(): MutableState<Float> = mutableStateOf(6f)
}
