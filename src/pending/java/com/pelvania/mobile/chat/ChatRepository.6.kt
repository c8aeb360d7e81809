package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.withSessionRefreshRetry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part 6 of 23 of the class ChatRepository. The part covers preparing pending
// media, buffering and sending busy decisions, and the session refresh retries they need.
// Members used here and declared in other parts:
//   fun restoreMirroredThread(threadId: String): ChatThreadState?
//   fun rememberThread(threadId: String, items: List<ChatMessageItem>, nextCursor: String?)
//   private fun normalizeCurrentItems(expectedThreadId: String, currentItems: List<ChatMessageItem>): List<ChatMessageItem>
//   private fun normalizeOutgoingMediaDraft(draft: ChatOutgoingMediaDraft): ChatOutgoingMediaDraft
//   private fun buildPendingMediaItem(threadId: String, clientMessageId: String, kind: String, mimeType: String, localAttachmentPath: String, fileName: String, durationMs: Int?, source: String): ChatMessageItem
//   private fun requireSession(): NativeAuthSessionSnapshot
//   private fun normalizeThreadId(threadId: String): String
//   fun normalizeMessageItem(expectedThreadId: String, item: ChatMessageItem, allowBlankThreadId: Boolean): ChatMessageItem?
class ChatRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val bufferBusyDecisionCall: suspend (NativeAuthSessionSnapshot, String, String) -> String,
    private val sendBusyDecisionNowCall: suspend (NativeAuthSessionSnapshot, String, String) -> ChatMessageItem,
    private val clientMessageIdFactory: () -> String,
    private val persistPendingMediaBytes: (String, String, String, ByteArray) -> String,
    private val prefetchPendingMediaPreview: suspend (String, String?) -> Unit,
    private val realtimeMerger: ChatRealtimeMerger,
) {
    suspend fun preparePendingMedia(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        draft: ChatOutgoingMediaDraft,
        clientMessageId: String?,
    ): ChatPreparedPendingMedia {
        val normalizedThreadId = normalizeThreadId(threadId)
        val normalizedDraft = normalizeOutgoingMediaDraft(draft)
        // An id from the caller wins after trimming; if it is null or blank, the factory's id is
        // used. If both are blank, this throws.
        val normalizedClientMessageId = clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
            ?: clientMessageIdFactory().trim().takeIf { it.isNotEmpty() }
            ?: error("Client message id is required.")
        val normalizedCurrentItems = normalizeCurrentItems(normalizedThreadId, currentItems)
        // The paging cursor comes from the mirrored thread, not from currentItems, so adding the
        // pending item keeps the paging position. It is null when nothing is mirrored.
        val currentNextCursor = restoreMirroredThread(normalizedThreadId)?.nextCursor
        // This is checked before any bytes are persisted or the thread is remembered, so no media
        // file is written without a session.
        requireSession()
        // Writing the bytes runs on the IO dispatcher so the caller's context is not blocked by
        // storage work.
        val storedAttachmentPath = withContext(Dispatchers.IO) {
            persistPendingMediaBytes(
                normalizedClientMessageId,
                normalizedDraft.mimeType,
                normalizedDraft.fileName,
                normalizedDraft.bytes,
            )
        }
        val pendingItem = buildPendingMediaItem(
            normalizedThreadId,
            normalizedClientMessageId,
            normalizedDraft.kind,
            normalizedDraft.mimeType,
            storedAttachmentPath,
            normalizedDraft.fileName,
            normalizedDraft.durationMs,
            normalizedDraft.source,
        )
        val nextItems = realtimeMerger.merge(normalizedCurrentItems, listOf(pendingItem))
        val state = ChatThreadState(
            normalizedThreadId,
            nextItems,
            currentNextCursor,
        )
        // The merged list is remembered before the prefetch runs, so the pending item is kept even
        // if the prefetch is slow or fails.
        rememberThread(normalizedThreadId, nextItems, currentNextCursor)
        // Cancellation is rethrown before the broad catch so the coroutine still stops when
        // cancelled. Any other failure from the prefetch is dropped and the prepared message is
        // still returned.
        try {
            prefetchPendingMediaPreview(normalizedDraft.kind, storedAttachmentPath)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (ignored: Exception) {
            // Preview prefetching is best effort; a failure must not block the pending message.
        }
        return ChatPreparedPendingMedia(
            state = state,
            clientMessageId = normalizedClientMessageId,
            pendingMessage = pendingItem,
        )
    }

    suspend fun bufferBusyDecision(prompt: PendingBusyPrompt): BusyBufferedMessage {
        val normalizedDecisionId = prompt.decisionId.trim()
        // A blank decision id is rejected before any session read or network call.
        require(normalizedDecisionId.isNotEmpty()) { "Busy decision id is required." }
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再使用双人聊天功能。",
        ) { session ->

                parseBusyBufferedMessageActionResponse(
                    bufferBusyDecisionCall(session, normalizedDecisionId, prompt.clientMessageId),
                ) ?: error("Core API did not return a valid buffered message.")

        }
    }

    suspend fun sendBusyDecisionNow(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        prompt: PendingBusyPrompt,
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        val normalizedDecisionId = prompt.decisionId.trim()
        require(normalizedDecisionId.isNotEmpty()) { "Busy decision id is required." }
        val normalizedCurrentItems = normalizeCurrentItems(normalizedThreadId, currentItems)
        val currentNextCursor = restoreMirroredThread(normalizedThreadId)?.nextCursor
        val sentMessage = withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再查看聊天记录。",
        ) { session ->

                sendBusyDecisionNowCall(session, normalizedDecisionId, prompt.clientMessageId)

        }
        // A returned message with a blank thread id is accepted here. A null result means the
        // message is unusable and fails the call after the server has already sent it.
        val normalizedMessage = normalizeMessageItem(normalizedThreadId, sentMessage, true)
            ?: error("Core API returned an invalid busy decision message.")
        // The sent message is merged into the caller's items, and the cursor read before the call
        // is reused unchanged.
        val nextItems = realtimeMerger.merge(normalizedCurrentItems, listOf(normalizedMessage))
        rememberThread(normalizedThreadId, nextItems, currentNextCursor)
        return ChatThreadState(
            threadId = normalizedThreadId,
            items = nextItems,
            nextCursor = currentNextCursor,
        )
    }

}
