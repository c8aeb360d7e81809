/*
 * Wraps the session scope binding's save as a function that takes a snapshot, passing each call
 * straight through and returning nothing.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionScopeBinding
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class SessionScopeBindingSaver(
    private val binding: NativeAuthSessionScopeBinding,
) : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) {
        binding.save(snapshot)
    }
}
