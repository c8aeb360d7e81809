package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.withSessionRefreshRetry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows one part of the ChatRepository class: the retry of failed media sends
// and the marking or cancelling of pending and failed messages. The members used here
// that are declared elsewhere in the class are:
//   fun restoreMirroredThread(threadId: String): ChatThreadState?
//   fun rememberThread(threadId: String, items: List<ChatMessageItem>, nextCursor: String?)
//   private fun normalizeCurrentItems(expectedThreadId: String, currentItems: List<ChatMessageItem>): List<ChatMessageItem>
//   private fun requireSession(): NativeAuthSessionSnapshot
//   private fun normalizeThreadId(threadId: String): String
//   fun normalizeMessageItem(expectedThreadId: String, item: ChatMessageItem, allowBlankThreadId: Boolean): ChatMessageItem?
//   private fun updateMessageSendState(items: List<ChatMessageItem>, clientMessageId: String?, sendState: String, status: String?): List<ChatMessageItem>
//   private fun isRetryableOutgoingMediaKind(kind: String): Boolean
class ChatRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = { null },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    private val refreshSessionCall:
        suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot? = { null },
    private val readPendingMediaBytes: (String) -> ByteArray? = { null },
    private val deletePendingMedia: (String) -> Unit = {},
) {
    // Turns a failed image, video or voice-note message back to pending, persists that state,
    // reports it through onPendingPersisted, and resends it. Every failure after that point is
    // thrown as ChatSendMediaException.
    suspend fun retryFailedMedia(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        message: ChatMessageItem,
        onPendingPersisted: (ChatThreadState) -> Unit,
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        val retryMessage = normalizeMessageItem(normalizedThreadId, message, false)
            ?: throw IllegalArgumentException("Message does not belong to the active thread.")
        require(retryMessage.sendState == "failed") {
            "Only failed media messages can be retried."
        }
        require(isRetryableOutgoingMediaKind(retryMessage.kind)) {
            "Only image, video, or voice-note messages can be retried."
        }
        // These checks throw before any state is changed or persisted.
        val clientMessageId = retryMessage.clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("Client message id is required for media retry.")
        val mimeType = retryMessage.mediaMimeType?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("Attachment mime type is unavailable on this device.")
        val localAttachmentPath = retryMessage.localAttachmentPath?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("Attachment file is unavailable on this device.")
        val normalizedCurrentItems = normalizeCurrentItems(normalizedThreadId, currentItems)
        val restoredThread = restoreMirroredThread(normalizedThreadId)
        // The cursor comes from the mirrored thread, not the caller, and is null when nothing is
        // mirrored.
        val nextCursor = restoredThread?.nextCursor
        val pendingItems = updateMessageSendState(
            items = normalizedCurrentItems,
            clientMessageId = clientMessageId,
            sendState = "pending",
        )
        // Falls back to a pending copy of the retried message when no current item carries this
        // client message id.
        val pendingRetryMessage = pendingItems.firstOrNull { it.clientMessageId == clientMessageId }
            ?: retryMessage.copy(sendState = "pending")
        val pendingThread = ChatThreadState(
            threadId = normalizedThreadId,
            currentItems = pendingItems,
            nextCursor = nextCursor,
        )
        // The file read and draft build run before the thread is persisted as pending, so a
        // failure here leaves the stored thread still showing the message as failed.
        val bytes = withContext(Dispatchers.IO) { readPendingMediaBytes(localAttachmentPath) }
        val draft = withContext(Dispatchers.Default) {
            ChatLocalMediaDrafts.build(
                message = retryMessage,
                mimeType = mimeType,
                bytes = bytes,
            )
        }
        // Checked before anything is persisted, so a missing session throws without flipping the
        // message to pending.
        requireSession()
        rememberThread(normalizedThreadId, pendingItems, nextCursor)
        onPendingPersisted(pendingThread)
        return try {
            withSessionRefreshRetry(
                currentSession = currentSessionReader,
                saveSession = sessionSaver,
                refreshSession = refreshSessionCall,
                missingSessionMessage = "请先登录后再查看聊天记录。",
            ) { activeSession ->
                sendRetriedMedia(
                    session = activeSession,
                    message = pendingRetryMessage,
                    draft = draft,
                    localAttachmentPath = localAttachmentPath,
                    currentItems = pendingItems,
                    nextCursor = nextCursor,
                )
            }
        } catch (cancellationException: CancellationException) {
            // Coroutine cancellation is rethrown as is, so it is not wrapped as a send failure and
            // cancellation still propagates.
            throw cancellationException
        } catch (error: Exception) {
            // Carries the pending thread and client id so the caller can mark this message failed
            // again, for example through markFailedMessage.
            throw ChatSendMediaException(
                latestThread = pendingThread,
                clientMessageId = clientMessageId,
                cause = error,
            )
        }
    }

    fun markFailedMessage(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        clientMessageId: String?,
        status: String? = null,
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        // Items that fail normalization are dropped, and blank thread ids are accepted here.
        val normalizedItems = currentItems.mapNotNull { item ->
            normalizeMessageItem(normalizedThreadId, item, true)
        }
        val restoredThread = restoreMirroredThread(normalizedThreadId)
        val nextCursor = restoredThread?.nextCursor
        val failedItems = updateMessageSendState(
            items = normalizedItems,
            clientMessageId = clientMessageId,
            sendState = "failed",
            status = status,
        )
        // Persists only when an item actually changed, so an unknown client message id leaves the
        // mirrored thread untouched.
        if (failedItems != normalizedItems) {
            rememberThread(normalizedThreadId, failedItems, nextCursor)
        }
        return ChatThreadState(
            threadId = normalizedThreadId,
            currentItems = failedItems,
            nextCursor = nextCursor,
        )
    }

    fun cancelPendingMedia(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        clientMessageId: String?,
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        val normalizedClientMessageId = clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
        val normalizedItems = currentItems.mapNotNull { item ->
            normalizeMessageItem(normalizedThreadId, item, true)
        }
        val restoredThread = restoreMirroredThread(normalizedThreadId)
        val nextCursor = restoredThread?.nextCursor
        val targetItem = normalizedItems.firstOrNull { item ->
            item.clientMessageId == normalizedClientMessageId &&
                item.sendState == "pending" &&
                isRetryableOutgoingMediaKind(item.kind)
        }
        // Drops every pending item with the target's client message id, not only the first match.
        // With no target the list is returned unchanged.
        val updatedItems = targetItem
            ?.let { target ->
                normalizedItems.filterNot { item ->
                    item.clientMessageId == target.clientMessageId &&
                        item.sendState == "pending"
                }
            }
            ?: normalizedItems
        if (updatedItems != normalizedItems) {
            // The attachment is deleted only when an item was actually removed. A deletion error
            // is swallowed so the updated thread is still remembered.
            targetItem?.localAttachmentPath?.let { path ->
                runCatching { deletePendingMedia(path) }
            }
            rememberThread(normalizedThreadId, updatedItems, nextCursor)
        }
        return ChatThreadState(
            threadId = normalizedThreadId,
            currentItems = updatedItems,
            nextCursor = nextCursor,
        )
    }
}
