/*
 * An identity function object that returns the channel string unchanged as its own key.
 */
package com.pelvania.mobile.profile

internal object MembershipCenterChannelSortKey : (String) -> String {
    override fun invoke(it: String): String = it
}
