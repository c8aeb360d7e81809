/*
 * Handles edits to the new-phone field: it stores the text and clears any local error, so a stale
 * message disappears as soon as the user types.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class ChangePhoneNewPhoneChanged(
    private val newPhoneInputDelegate: MutableState<String>,
    private val localErrorDelegate: MutableState<String?>,
) : Function1<String, Unit> {
    override fun invoke(input: String) {
        newPhoneInputDelegate.value = input
        localErrorDelegate.value = null
    }
}
