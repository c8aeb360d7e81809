/*
 * Saves each session snapshot it is given to the native auth session store by delegating to its
 * save method.
 */
package com.pelvania.mobile.plan

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class PlatformSessionStoreWriter(private val store: NativeAuthSessionStore) : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) = store.save(snapshot)
}
