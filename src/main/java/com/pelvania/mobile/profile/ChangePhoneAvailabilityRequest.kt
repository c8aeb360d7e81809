/*
 * Hands the availability dialog's visibility holder, not its current value, to requestChangePhone
 * when invoked.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

internal class ChangePhoneAvailabilityRequest(
    private val showChangePhoneAvailabilityDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = requestChangePhone(showChangePhoneAvailabilityDialog)
}
