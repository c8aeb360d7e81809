/*
 * Predicate that is true for a space member whose membership status is anything except "active".
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSpaceMember

internal object WorldPartnerInactive : (NativeAuthSpaceMember) -> Boolean {
    override fun invoke(member: NativeAuthSpaceMember): Boolean = member.membershipStatus != "active"
}
