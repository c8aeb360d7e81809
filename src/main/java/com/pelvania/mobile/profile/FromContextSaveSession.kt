/*
 * Wraps NativeAuthSessionStore.save() as a Unit function of one snapshot, so callers can persist a
 * session without holding the store.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class FromContextSaveSession(
    private val store: NativeAuthSessionStore,
) : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(p1: NativeAuthSessionSnapshot) = store.save(p1)
}
