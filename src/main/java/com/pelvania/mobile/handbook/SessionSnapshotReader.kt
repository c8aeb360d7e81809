/*
 * Reads the store on each call and returns its current session snapshot, or null when the store
 * yields none.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

private class SessionSnapshotReader(
    private val store: NativeAuthSessionStore,
) : () -> NativeAuthSessionSnapshot? {
    override fun invoke(): NativeAuthSessionSnapshot? = store.read()
}
