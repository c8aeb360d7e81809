/*
 * Wraps the session store's clearUnlessDebugSession() as a no-argument Unit function, leaving the
 * condition to the store.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class FromContextClearUnlessDebugSession(
    private val store: NativeAuthSessionStore,
) : () -> Unit {
    override fun invoke() = store.clearUnlessDebugSession()
}
