/*
 * Predicate that is true for members whose role is not exactly "partner".
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSpaceMember

internal object NonPartnerPredicate : (NativeAuthSpaceMember) -> Boolean {
    override fun invoke(member: NativeAuthSpaceMember): Boolean = member.role != "partner"
}
