package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

// Syncs the read state of the item's message
private suspend fun ChatRepository.syncMessageReadResult(
    snapshot: NativeAuthSessionSnapshot,
    item: ChatMessageItem,
    readSurface: String,
    readAtIso: String,
): ChatMessageReadSyncResult {
    // Only messageId is taken from item; no other item field reaches the sync call.
    return syncMessageReadCall(snapshot, item.messageId, readSurface, readAtIso)
}
