/*
 * Factory whose every call creates a new Compose state holding a nullable string, starting at
 * null.
 */
package com.pelvania.mobile.plan

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object PelvaniaPendingTaskActionKindState : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf<String?>(null)
}
