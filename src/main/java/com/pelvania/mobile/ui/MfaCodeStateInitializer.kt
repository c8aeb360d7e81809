/*
 * Returns a newly created Compose string state, initially empty, on every invocation.
 */
package com.pelvania.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object MfaCodeStateInitializer : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
