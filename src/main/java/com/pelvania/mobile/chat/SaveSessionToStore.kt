/*
 * Hands each snapshot to the auth session store's save, as a plain function value that can be
 * passed around.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

private class SaveSessionToStore(
    private val store: NativeAuthSessionStore,
) : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) = store.save(snapshot)
}
