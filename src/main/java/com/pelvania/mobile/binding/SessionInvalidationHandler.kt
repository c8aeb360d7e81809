/*
 * Handles session invalidation by clearing the stored session, unless it is a debug session, then
 * notifying the callback.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionStore

class SessionInvalidationHandler(
    private val sessionStore: NativeAuthSessionStore,
    private val onSessionInvalidated: (String) -> Unit
) : (String) -> Unit {
    override fun invoke(spaceId: String) {
        sessionStore.clearUnlessDebugSession()
        // Runs after the clear, so the callback sees the cleared store.
        onSessionInvalidated(spaceId)
    }
}
