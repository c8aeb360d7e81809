/*
 * Predicate that is true for a space member whose role is anything except "partner".
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSpaceMember

internal object WorldPartnerRoleMismatch : (NativeAuthSpaceMember) -> Boolean {
    override fun invoke(member: NativeAuthSpaceMember): Boolean = member.role != "partner"
}
