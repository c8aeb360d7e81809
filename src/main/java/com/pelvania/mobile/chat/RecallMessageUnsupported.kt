/*
 * Suspend function object for recalling a message by id; its Nothing return type means no call
 * completes normally.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object RecallMessageUnsupported : suspend (NativeAuthSessionSnapshot, String) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        messageId: String,
    ): Nothing = unsupported("recallMessage")
}
