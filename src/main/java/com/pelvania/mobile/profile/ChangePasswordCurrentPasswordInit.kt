/*
 * Supplies a fresh, empty, observable string that serves as the current-password field's starting
 * state.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ChangePasswordCurrentPasswordInit : Function0<MutableState<String>> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
