/*
 * Produces a new boolean state, starting false, for showing the logout confirmation dialog.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal data object ShowLogoutConfirmationDialog : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
