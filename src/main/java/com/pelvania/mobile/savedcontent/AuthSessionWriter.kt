/*
 * Wraps NativeAuthSessionStore.save as a function value, so the repository can receive session
 * saving as an injected lambda.
 */
package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

/** 将 session 快照写回 NativeAuthSessionStore。 */
class AuthSessionWriter(
    private val store: NativeAuthSessionStore,
) : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) {
        store.save(snapshot)
    }
}
