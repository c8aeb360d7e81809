/*
 * Persists an auth session snapshot by passing it to the store's save method; nothing is returned.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

fun saveAuthSession(
    store: NativeAuthSessionStore,
    snapshot: NativeAuthSessionSnapshot,
) {
    store.save(snapshot)
}
