/*
 * Rebuilds an outgoing media draft from a stored message's kind, file name, duration and source
 * plus the given MIME type and bytes, then optimizes it.
 */
package com.pelvania.mobile.chat

internal fun ChatRepository.retryUploadDraft(
    normalizedMessage: ChatMessageItem,
    normalizedMimeType: String,
    mediaBytes: ByteArray,
): ChatOutgoingMediaDraft {
    return optimizeOutgoingMediaDraft(
        ChatOutgoingMediaDraft(
            kind = normalizedMessage.kind,
            mimeType = normalizedMimeType,
            bytes = mediaBytes,
            fileName = normalizedMessage.fileName,
            durationMs = normalizedMessage.durationMs,
            source = normalizedMessage.mediaSource,
        ),
    )
}
