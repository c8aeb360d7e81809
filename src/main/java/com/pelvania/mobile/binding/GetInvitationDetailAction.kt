/*
 * Looking up invitation detail by id never returns normally, because unsupported produces Nothing.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class GetInvitationDetailAction {
    suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot, invitationId: String): Nothing = unsupported("getInvitationDetail")
}
