/*
 * Factory returning a new phone-input state, initially empty, on every invoke call.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object CurrentPhoneInputState : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> = mutableStateOf("")
}
