/*
 * Paging invitations by scope, optional cursor and limit never returns normally, because
 * unsupported produces Nothing.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class ListInvitationsAction {
    suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot, scope: String, cursor: String?, limit: Int): Nothing = unsupported("listInvitations")
}
