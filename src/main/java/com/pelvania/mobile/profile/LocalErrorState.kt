/*
 * Factory returning a new error-message state, initially null, the value the input handlers reset
 * to.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object LocalErrorState : Function0<MutableState<String?>> {
    override fun invoke(): MutableState<String?> = mutableStateOf(null)
}
