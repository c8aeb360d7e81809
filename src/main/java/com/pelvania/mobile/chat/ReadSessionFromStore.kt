/*
 * Reads the current session snapshot from the auth session store on each call, passing a null
 * result straight through.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

private class ReadSessionFromStore(
    private val store: NativeAuthSessionStore,
) : () -> NativeAuthSessionSnapshot? {
    override fun invoke(): NativeAuthSessionSnapshot? = store.read()
}
