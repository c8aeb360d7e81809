/*
 * Returns an empty member list for any snapshot and any space id.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSpaceMember

private class EmptySpaceMemberList {
    suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot, spaceId: String): List<NativeAuthSpaceMember> = emptyList()
}
