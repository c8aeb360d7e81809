/*
 * Suspend function object over a session snapshot, room id and text whose Nothing return type
 * means no call ever completes normally.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object BufferBusyDecisionUnsupported : suspend (NativeAuthSessionSnapshot, String, String) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        roomId: String,
        text: String,
    ): Nothing = unsupported("bufferBusyDecision")
}
