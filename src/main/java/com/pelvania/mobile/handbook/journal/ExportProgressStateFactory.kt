/*
 * Creates a new Compose state holder for export progress, starting at 0f on each call.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ExportProgressStateFactory : () -> MutableState<Float> {
    override fun invoke(): MutableState<Float> =
        mutableStateOf(0f)
}
