/*
 * Exposes a session scope binding as a snapshot consumer that forwards each snapshot to the
 * binding's save.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionScopeBinding
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private class ScopedSessionSaver(
    private val binding: NativeAuthSessionScopeBinding,
) : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) = binding.save(snapshot)
}
