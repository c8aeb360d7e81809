/*
 * Wraps NativeAuthSessionStore as a one-argument function that hands each snapshot to the store's
 * save method.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

class SaveSessionSnapshot(
    private val store: NativeAuthSessionStore,
) : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) = store.save(snapshot)
}
