/*
 * Claiming an invitation from a snapshot, preview and extra string never returns normally, because
 * unsupported produces Nothing.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class ClaimInvitationAction {
    suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot, preview: RelationshipBindingPreview, extra: String): Nothing = unsupported("claimInvitation")
}
