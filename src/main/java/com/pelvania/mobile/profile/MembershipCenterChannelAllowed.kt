/*
 * A predicate that accepts a channel string only when MEMBERSHIP_CENTER_PAYMENT_CHANNELS contains
 * it.
 */
package com.pelvania.mobile.profile

internal object MembershipCenterChannelAllowed : (String) -> Boolean {
    override fun invoke(channel: String): Boolean {
        return MEMBERSHIP_CENTER_PAYMENT_CHANNELS.contains(channel)
    }
}
