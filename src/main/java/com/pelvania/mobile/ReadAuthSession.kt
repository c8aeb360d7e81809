/*
 * Reads the stored auth session snapshot from the store; the result is nullable, so callers must
 * handle null.
 */
package com.pelvania.mobile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

fun readAuthSession(store: NativeAuthSessionStore): NativeAuthSessionSnapshot? {
    return store.read()
}
