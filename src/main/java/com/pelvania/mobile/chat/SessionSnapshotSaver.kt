/*
 * Writes each given session snapshot through the scope binding's save; SessionSnapshotReader reads
 * the same binding.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionScopeBinding
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class SessionSnapshotSaver(
    private val receiver: NativeAuthSessionScopeBinding,
) : (NativeAuthSessionSnapshot) -> Unit {
    override fun invoke(snapshot: NativeAuthSessionSnapshot) {
        receiver.save(snapshot)
    }
}
