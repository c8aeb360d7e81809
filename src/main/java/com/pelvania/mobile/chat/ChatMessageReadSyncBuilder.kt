/*
 * Builds a ChatMessageReadSyncResult directly from the room id, a constant false and the
 * read-through message id, with no suspending call and no request.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

private object ChatMessageReadSyncBuilder :
    suspend (NativeAuthSessionSnapshot, String, String, String) -> ChatMessageReadSyncResult {
    override suspend fun invoke(
        snapshot: NativeAuthSessionSnapshot,
        roomId: String,
        deviceId: String,
        readThroughMessageId: String,
    ): ChatMessageReadSyncResult = ChatMessageReadSyncResult(roomId, false, readThroughMessageId)
}
