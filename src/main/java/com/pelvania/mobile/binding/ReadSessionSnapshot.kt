/*
 * Wraps NativeAuthSessionStore as a no-argument function. Each call returns the store's current
 * read result, which may be null.
 */
package com.pelvania.mobile.binding

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

class ReadSessionSnapshot(
    private val store: NativeAuthSessionStore,
) : () -> NativeAuthSessionSnapshot? {
    override fun invoke(): NativeAuthSessionSnapshot? = store.read()
}
