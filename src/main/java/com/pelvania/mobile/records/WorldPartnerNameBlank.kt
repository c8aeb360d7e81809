/*
 * Predicate that is true for a space member whose display name is null, empty or only whitespace.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSpaceMember

internal object WorldPartnerNameBlank : (NativeAuthSpaceMember) -> Boolean {
    override fun invoke(member: NativeAuthSpaceMember): Boolean = member.displayName.isNullOrBlank()
}
