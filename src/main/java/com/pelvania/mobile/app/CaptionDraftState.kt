/*
 * Each invocation yields a separate Compose string state that starts with no text.
 */
package com.pelvania.mobile.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object CaptionDraftState : () -> MutableState<String> {
    override fun invoke() = mutableStateOf("")
}
