/*
 * Resends a failed media message by rebuilding the pending item from the upload draft and handing
 * it to completeMediaSend with the draft's bytes.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

internal suspend fun ChatRepository.retryFailedMediaSend(
    snapshot: NativeAuthSessionSnapshot,
    pendingItem: ChatMessageItem,
    uploadDraft: ChatOutgoingMediaDraft,
    normalizedAttachmentPath: String,
    pendingItems: List<ChatMessageItem>,
    nextCursor: String?,
): ChatThreadState {
    // Unlike a first send, the retry also puts the normalized local attachment path onto the item.
    val outgoingPendingItem = pendingItem.copy(
        mediaMimeType = uploadDraft.mimeType,
        localAttachmentPath = normalizedAttachmentPath,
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
