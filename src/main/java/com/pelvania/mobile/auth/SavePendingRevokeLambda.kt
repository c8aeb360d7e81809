/*
 * A one-argument function that records a session in the pending-revoke store; when the store is
 * null, the session is dropped without any error.
 */
package com.pelvania.mobile.auth

private class SavePendingRevokeLambda(
    private val store: PendingSessionRevokeStore?,
) : (NativeAuthSessionSnapshot) -> Unit {
    override operator fun invoke(session: NativeAuthSessionSnapshot) {
        store?.save(session)
    }
}
