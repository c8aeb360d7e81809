package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

class ChatRepository internal constructor(
    private val mirrorSaver: (ChatMirrorSnapshot) -> Unit,
    private val createUploadIntentCall: suspend (NativeAuthSessionSnapshot, String, String, String, Long, String) -> ChatMediaUploadIntent,
    private val uploadMediaBytesCall: suspend (String, ByteArray, Map<String, String>, String) -> Unit,
    private val completeUploadIntentCall: suspend (NativeAuthSessionSnapshot, String) -> Unit,
    private val sendMediaCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
        String,
        Int?,
        String?,
        String,
    ) -> ChatMessageItem,
    private val deletePendingMedia: (String) -> Unit,
) {
    private val realtimeMerger = ChatRealtimeMerger()

    suspend fun completeMediaSend(
        session: NativeAuthSessionSnapshot,
        pendingItem: ChatMessageItem,
        pendingItems: List<ChatMessageItem>,
        mediaBytes: ByteArray,
        nextCursor: String?,
    ): ChatThreadState {
        // A blank id is treated the same as a missing one.
        val clientMessageId = pendingItem.clientMessageId?.trim()?.ifEmpty { null }
            ?: throw IllegalStateException("Client message id is required.")
        val mediaMimeType = pendingItem.mediaMimeType?.trim()?.ifEmpty { null }
            ?: throw IllegalStateException("Attachment mime type is unavailable on this device.")
        val relationshipSpaceId = readActiveRelationshipSpaceId()
            ?: throw IllegalStateException("当前关系能力快照不可用，暂不能发送媒体。")
        val uploadIntent = createUploadIntentCall(
            session,
            uploadIntentPurposeForKind(pendingItem.kind),
            mediaMimeType,
            pendingItem.fileName,
            mediaBytes.size.toLong(),
            relationshipSpaceId,
        )
        try {
            uploadMediaBytesWithRetry(
                uploadUrl = uploadIntent.uploadUrl,
                mediaBytes = mediaBytes,
                requiredHeaders = uploadIntent.requiredHeaders,
                mediaMimeType = mediaMimeType,
            )
        } catch (error: CancellationException) {
            // Rethrow cancellation before the generic catch so a cancelled coroutine stops instead
            // of surfacing as an upload failure.
            throw error
        } catch (error: Exception) {
            throw IllegalStateException(
                buildMediaUploadFailureMessage(
                    uploadUrl = uploadIntent.uploadUrl,
                    error = error,
                ),
                error,
            )
        }
        // The intent is completed only after the bytes upload succeeds, and before the media key
        // is used in the send.
        completeUploadIntentCall(session, uploadIntent.mediaKey)
        val threadId = pendingItem.threadId
        try {
            val sentItem = sendMediaCall(
                session,
                threadId,
                uploadIntent.mediaKey,
                mediaMimeType,
                pendingItem.kind,
                pendingItem.durationMs,
                pendingItem.mediaSource,
                clientMessageId,
            )
            val sent = normalizeMessageItem(threadId, sentItem, allowBlankThreadId = true)
                ?: throw IllegalStateException("Core API returned an invalid media message.")
            val nextItems = realtimeMerger.merge(pendingItems, listOf(sent))
            // Deleting the local file is best effort. A failure here must not turn a delivered
            // message into a send error.
            pendingItem.localAttachmentPath
                ?.takeIf { shouldDeleteDeliveredPendingMedia(sent) }
                ?.let { attachmentPath ->
                    runCatching {
                        deletePendingMedia(attachmentPath)
                    }
                }
            rememberThread(pendingItem.threadId, nextItems, nextCursor)
            return ChatThreadState(pendingItem.threadId, nextItems, nextCursor)
        } catch (error: NativeAuthApiException) {
            // A 202 reply with a busy decision means the server did not deliver the message.
            // Without a parseable decision the error is rethrown unchanged.
            if (error.statusCode == 202) {
                val decision = parseBusySendDecision(error.rawJson)
                if (decision != null) {
                    // Only the pending copy with this client id is removed, so the prompt state no
                    // longer shows the unsent attachment.
                    val nextItems = pendingItems.filterNot {
                        it.clientMessageId == clientMessageId && it.sendState == "pending"
                    }
                    val promptState = ChatThreadState(pendingItem.threadId, nextItems, nextCursor)
                    rememberThread(pendingItem.threadId, nextItems, nextCursor)
                    // The trimmed state is saved first, then carried in the exception so the
                    // caller can show the busy prompt.
                    throw ChatBusyDecisionRequiredException(
                        promptState = promptState,
                        decision = decision,
                        pendingClientMessageId = clientMessageId,
                        draftLabel = busyPromptDraftLabelForKind(pendingItem.kind),
                        cause = error,
                    )
                }
            }
            throw error
        }
    }

    private suspend fun uploadMediaBytesWithRetry(
        uploadUrl: String,
        mediaBytes: ByteArray,
        requiredHeaders: Map<String, String>,
        mediaMimeType: String,
    ) {
        var lastError: Throwable? = null
        repeat(3) { attemptIndex ->
            try {
                uploadMediaBytesCall(uploadUrl, mediaBytes, requiredHeaders, mediaMimeType)
                return
            } catch (error: CancellationException) {
                // Cancellation must not count as a failed attempt, or a cancelled send would sleep
                // and retry.
                throw error
            } catch (error: Exception) {
                lastError = error
                // Index 2 is the third and last attempt. Errors that are not retryable fail on the
                // first try.
                if (attemptIndex == 2 || !isRetryableMediaUploadError(error)) {
                    throw error
                }
                // The backoff grows linearly: 800 ms after the first failure, 1600 ms after the
                // second, and no wait after the third.
                delay(800L * (attemptIndex + 1))
            }
        }
        throw lastError ?: IllegalStateException("Media upload failed.")
    }

    fun rememberThread(
        threadId: String,
        items: List<ChatMessageItem>,
        nextCursor: String? = null,
    ) {
        val normalizedThreadId = normalizeThreadId(threadId)
        // Stored hidden keys are re-read so that saving a thread keeps messages the user already
        // hid.
        val hiddenMessageKeys = readHiddenMessageKeys(normalizedThreadId)
        saveMirrorSnapshot(
            threadId = normalizedThreadId,
            items = items,
            nextCursor = nextCursor,
            hiddenMessageKeys = hiddenMessageKeys.toList(),
        )
    }

    private fun saveMirrorSnapshot(
        threadId: String,
        items: List<ChatMessageItem>,
        nextCursor: String?,
        hiddenMessageKeys: List<String>,
    ) {
        // Hidden messages are filtered out first. Items that fail normalization are then dropped
        // silently.
        val visibleItems = applyHiddenMessageFilter(items, hiddenMessageKeys.toSet())
            .mapNotNull { item ->
                normalizeMessageItem(
                    expectedThreadId = threadId,
                    item = item,
                    allowBlankThreadId = true,
                )
            }
        val snapshot = ChatMirrorSnapshot(
            threadId = threadId,
            nextCursor = nextCursor?.trim()?.ifEmpty { null },
            items = visibleItems.map(::serializeMessageItem),
            hiddenMessageKeys = hiddenMessageKeys
                .mapNotNull { messageKey -> messageKey.trim().ifEmpty { null } }
                .distinct(),
        )
        mirrorSaver(snapshot)
    }

    companion object
}
