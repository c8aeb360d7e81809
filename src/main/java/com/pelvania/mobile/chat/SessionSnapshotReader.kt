/*
 * Reads the current session snapshot from the scope binding on each call; a null result passes
 * straight through to the caller.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionScopeBinding
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal class SessionSnapshotReader(
    private val receiver: NativeAuthSessionScopeBinding,
) : () -> NativeAuthSessionSnapshot? {
    override fun invoke(): NativeAuthSessionSnapshot? = receiver.read()
}
