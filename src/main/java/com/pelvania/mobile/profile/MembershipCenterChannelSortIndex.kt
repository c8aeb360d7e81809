/*
 * A function object that maps a channel string to its index through
 * membershipCenterPaymentChannelSortIndex.
 */
package com.pelvania.mobile.profile

internal object MembershipCenterChannelSortIndex : (String) -> Int {
    override fun invoke(it: String): Int =
        membershipCenterPaymentChannelSortIndex(it)
}
