/*
 * Factory for a new MutableState<Boolean> starting at false; each invoke creates a separate holder
 * rather than sharing one.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object MembershipPurchaseConfirmationState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(value = false)
    }
}
