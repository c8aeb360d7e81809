/*
 * Exposes the session scope binding's read as a no-argument function, and any null result reaches
 * the caller unchanged.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionScopeBinding
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class SessionScopeBindingReader(
    private val binding: NativeAuthSessionScopeBinding,
) : () -> NativeAuthSessionSnapshot? {
    override fun invoke(): NativeAuthSessionSnapshot? = binding.read()
}
