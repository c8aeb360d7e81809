/*
 * Supplies a new MutableState<String> starting at "PEN"; separate invokes never share one state.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object BrushStyleNameState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("PEN")
}
