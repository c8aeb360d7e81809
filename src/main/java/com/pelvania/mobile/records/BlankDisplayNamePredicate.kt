/*
 * Predicate that is true for members whose display name is null, empty or whitespace only.
 */
package com.pelvania.mobile.records

import com.pelvania.mobile.auth.NativeAuthSpaceMember

internal object BlankDisplayNamePredicate : (NativeAuthSpaceMember) -> Boolean {
    override fun invoke(member: NativeAuthSpaceMember): Boolean = member.displayName.isNullOrBlank()
}
