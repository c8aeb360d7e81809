/*
 * Exposes the store's save as a plain function, letting callers persist a snapshot without holding
 * the store.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

class SessionSaver(
    private val store: NativeAuthSessionStore
) : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) {
        store.save(snapshot)
    }
}
