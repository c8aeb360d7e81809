/*
 * Creates a MutableState<Boolean> starting false; each invoke gives an independent state to share
 * deliberately.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DeletingPageState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
