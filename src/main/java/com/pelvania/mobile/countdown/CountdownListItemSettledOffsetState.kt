/*
 * A factory for a row's settled-offset state. Each call returns a new, independent MutableState
 * that starts at 0f.
 */
package com.pelvania.mobile.countdown

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CountdownListItemSettledOffsetState : () -> MutableState<Float> {
    override fun invoke(): MutableState<Float> {
        return mutableStateOf(0f)
    }
}
