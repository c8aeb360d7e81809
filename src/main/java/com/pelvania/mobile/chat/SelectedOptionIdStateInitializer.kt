/*
 * Supplies a fresh Compose state that holds null, meaning no option has been selected yet.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedOptionIdStateInitializer : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
