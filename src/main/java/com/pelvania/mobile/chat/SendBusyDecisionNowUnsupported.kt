/*
 * Suspend function object for sending a busy decision now from a snapshot, room id and text; typed
 * Nothing, it never completes normally.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal object SendBusyDecisionNowUnsupported : suspend (NativeAuthSessionSnapshot, String, String) -> Nothing {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        roomId: String,
        text: String,
    ): Nothing = unsupported("sendBusyDecisionNow")
}
