/*
 * Builds a ChatRealtimeAck directly from the worker id and the delivery ids as passed, filling the
 * last two arguments with an empty list and string.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private object ChatRealtimeAckBuilder :
    suspend (NativeAuthSessionSnapshot, String, String, List<String>) -> ChatRealtimeAck {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        workerId: String,
        claimToken: String,
        deliveryIds: List<String>,
    ): ChatRealtimeAck = ChatRealtimeAck(workerId, deliveryIds, emptyList(), "")
}
