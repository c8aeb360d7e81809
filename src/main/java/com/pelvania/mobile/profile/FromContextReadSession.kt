/*
 * Exposes the session store's read() as a function with a nullable result, so callers must handle
 * the null case.
 */
package com.pelvania.mobile.profile

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

internal class FromContextReadSession(
    private val store: NativeAuthSessionStore,
) : () -> NativeAuthSessionSnapshot? {
    override fun invoke() = store.read()
}
