/*
 * Supplies a fresh Compose MutableState<String> starting at "NONE"; every invoke creates an
 * independent state.
 */
package com.pelvania.mobile.handbook.journal

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ActiveEditorToolNameState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("NONE")
}
