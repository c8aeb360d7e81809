/*
 * Exposes NativeAuthSessionStore.read as a plain function, so the repository can take the session
 * reader as an injected lambda.
 */
package com.pelvania.mobile.savedcontent

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore

/** 从 NativeAuthSessionStore 读取当前 session 快照。 */
class AuthSessionReader(
    private val store: NativeAuthSessionStore,
) : () -> NativeAuthSessionSnapshot? {
    override fun invoke(): NativeAuthSessionSnapshot? = store.read()
}
