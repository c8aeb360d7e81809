/*
 * Invoking this builds a new Compose state holding a nullable string, initially null.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object CaptionEditorSlotIdState : () -> MutableState<String?> {
    override fun invoke() = mutableStateOf<String?>(null)
}
