/*
 * Hands every snapshot it receives to the session store's save, exposing persistence as a plain
 * snapshot-to-Unit function.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

private class SessionWriter(
    private val store: NativeAuthSessionStore,
) : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) {
        store.save(snapshot)
    }
}
