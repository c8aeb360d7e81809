/*
 * Handles the first send of media by copying the draft's MIME type and file name onto the pending
 * item and completing the send with the draft's bytes.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun ChatRepository.sendMediaSend(
    snapshot: NativeAuthSessionSnapshot,
    pendingItem: ChatMessageItem,
    uploadDraft: ChatOutgoingMediaDraft,
    pendingItems: List<ChatMessageItem>,
    nextCursor: String?,
): ChatThreadState {
    // Other pending-item fields, including any local attachment path, are kept as they are.
    val outgoingPendingItem = pendingItem.copy(
        mediaMimeType = uploadDraft.mimeType,
        fileName = uploadDraft.fileName,
    )
    return completeMediaSend(
        session = snapshot,
        pendingItem = outgoingPendingItem,
        pendingItems = pendingItems,
        mediaBytes = uploadDraft.bytes,
        nextCursor = nextCursor,
    )
}
