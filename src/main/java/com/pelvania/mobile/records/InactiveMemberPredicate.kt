/*
 * Predicate that is true for members whose membership status is not exactly "active".
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSpaceMember

internal object InactiveMemberPredicate : (NativeAuthSpaceMember) -> Boolean {
    override fun invoke(member: NativeAuthSpaceMember): Boolean = member.membershipStatus != "active"
}
