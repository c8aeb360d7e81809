/*
 * Saves a session snapshot into the session store; because it is a function type, it can be passed
 * wherever a snapshot callback is expected.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class SessionSaveFunction(
    private val sessionStore: NativeAuthSessionStore,
) : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) {
        sessionStore.save(snapshot)
    }
}
