/*
 * Hands each Boolean, along with the held MutableState, to
 * setMembershipPurchaseConfirmationPresented; the state object is captured once at construction
 * and reused for every call.
 */
package com.pelvania.mobile.profile

import androidx.compose.runtime.MutableState

private class SetMembershipPurchaseConfirmationPresented64(
    private val membershipPurchaseConfirmationPresented: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(presented: Boolean) {
        setMembershipPurchaseConfirmationPresented(
            membershipPurchaseConfirmationPresented,
            presented
        )
    }
}
