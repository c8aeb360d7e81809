/*
 * A no-argument function that clears the pending-revoke store; when the store is null, the call
 * does nothing.
 */
package com.pelvania.mobile.auth

private class ClearPendingRevokeLambda(
    private val store: PendingSessionRevokeStore?,
) : () -> Unit {
    override operator fun invoke() {
        store?.clear()
    }
}
