/*
 * Creating an invitation by phone, role hint, display name and relationship label never returns
 * normally, because unsupported produces Nothing.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class CreateInvitationByPhoneAction {
    suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot, phone: String, roleHint: String, displayName: String, relationshipLabel: String): Nothing = unsupported("createInvitationByPhone")
}
