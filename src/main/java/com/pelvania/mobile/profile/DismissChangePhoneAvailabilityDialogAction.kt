/*
 * Hides the change-phone availability dialog by setting its shown flag to false.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class DismissChangePhoneAvailabilityDialogAction(
    private val showChangePhoneAvailabilityDialogState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showChangePhoneAvailabilityDialogState.value = false
    }
}
