/*
 * Saves each snapshot it is given into the session store, so callers can persist a session through
 * a plain function type.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class SessionSnapshotWriter(
    private val store: NativeAuthSessionStore,
) : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) {
        store.save(snapshot)
    }
}
