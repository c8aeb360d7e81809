/*
 * Persists a session snapshot through the store's save(); any exception from save reaches the
 * caller.
 */
package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class SessionSnapshotSaver(private val store: NativeAuthSessionStore) :
    (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) {
        store.save(snapshot)
    }
}
