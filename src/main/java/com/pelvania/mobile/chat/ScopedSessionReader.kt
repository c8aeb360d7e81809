/*
 * Exposes a session scope binding as a no-argument reader; each call reads the binding afresh and
 * may return null.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionScopeBinding
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class ScopedSessionReader(
    private val binding: NativeAuthSessionScopeBinding,
) : () -> NativeAuthSessionSnapshot? {
    override fun invoke(): NativeAuthSessionSnapshot? = binding.read()
}
