/*
 * Each invocation builds a new Compose MutableState starting as an empty string, so no two callers
 * share one instance.
 */
package com.pelvania.mobile.countdown

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CreateCountdownTitleState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
