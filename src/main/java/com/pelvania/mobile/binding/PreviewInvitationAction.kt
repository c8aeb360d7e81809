/*
 * Previewing an invitation by code never returns normally, because unsupported produces Nothing.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class PreviewInvitationAction {
    suspend operator fun invoke(snapshot: NativeAuthSessionSnapshot, code: String): Nothing = unsupported("previewInvitation")
}
