/*
 * Creates a new MutableState<String?> holding null on every call, so each invocation yields a
 * separate holder.
 */
package com.pelvania.mobile.records

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object LifeScreenPromptTypeStateFactory : () -> MutableState<String?> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
