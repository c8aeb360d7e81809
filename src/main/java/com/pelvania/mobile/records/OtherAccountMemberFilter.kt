/*
 * Predicate bound to one session that is true for members whose account id differs from the
 * session's own account id.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSpaceMember

internal class OtherAccountMemberFilter(
    private val session: NativeAuthSessionSnapshot,
) : (NativeAuthSpaceMember) -> Boolean {
    override fun invoke(member: NativeAuthSpaceMember): Boolean = member.accountId != session.accountId
}
