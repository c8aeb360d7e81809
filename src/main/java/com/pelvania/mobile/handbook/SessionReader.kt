/*
 * Returns whatever session snapshot the store currently holds, or null, each time it is called.
 */
package com.pelvania.mobile.handbook

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

private class SessionReader(
    private val store: NativeAuthSessionStore,
) : () -> NativeAuthSessionSnapshot? {
    override fun invoke(): NativeAuthSessionSnapshot? = store.read()
}
