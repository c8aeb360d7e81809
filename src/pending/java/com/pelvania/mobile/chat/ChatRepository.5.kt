package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.withSessionRefreshRetry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ChatRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val createPrivateSavedContentCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        Boolean,
        List<String>,
        String
    ) -> PrivateSavedContentSaveReceipt,
    private val clientMessageIdFactory: () -> String,
    private val privateSavedContentIdempotencyKeyFactory: () -> String
) {

    suspend fun saveMessagesAsPrivateContent(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        messageKeys: Collection<String>,
        saveAsNote: Boolean
    ): PrivateSavedContentSaveReceipt {
        val normalizedThreadId = normalizeThreadId(threadId)
        // Blank keys are dropped before counting, so ["a", " "] counts as one key.
        val selectedKeys = messageKeys.mapNotNull { key -> key.trim().takeIf { it.isNotEmpty() } }
        require(selectedKeys.isNotEmpty()) { "At least one message key is required." }
        require(selectedKeys.size <= 100) { "No more than 100 messages can be saved at once." }
        // Duplicates are rejected so that the item count check below can match keys one to one.
        require(selectedKeys.distinct().size == selectedKeys.size) { "Selected message keys must be unique." }
        val selectedItems = normalizeCurrentItems(normalizedThreadId, currentItems)
            .filter { selectedKeys.contains(chatMessageStableKey(it)) }
        // This fails if a key matches no item or matches more than one item.
        require(selectedItems.size == selectedKeys.size) { "Selected messages are missing." }
        require(canSaveMessagesAsPrivateContent(selectedItems)) { "Selected messages are not saveable." }
        // Ids follow the order of currentItems, not the order of messageKeys.
        val selectedMessageIds = selectedItems.map { item ->
            item.messageId.trim().takeIf { it.isNotEmpty() }
                ?: throw IllegalStateException("Selected message is missing a server id.")
        }
        // The key is taken once, outside the retry block, so a retry after a session refresh sends
        // the same key.
        val idempotencyKey = privateSavedContentIdempotencyKeyFactory().trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("Private saved content idempotency key is required.")
        requireSession()
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "\u8bf7\u5148\u767b\u5f55\u540e\u518d\u4fdd\u5b58\u8fd9\u6bb5\u804a\u5929\u3002"
        ) { snapshot ->
            createPrivateSavedContentCall(
                snapshot,
                normalizedThreadId,
                saveAsNote,
                selectedMessageIds,
                idempotencyKey
            )
        }
    }

    suspend fun sendMedia(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        draft: ChatOutgoingMediaDraft,
        clientMessageId: String? = null,
        onPendingPersisted: (ChatThreadState) -> Unit = {}
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        val normalizedDraft = normalizeOutgoingMediaDraft(draft)
        // An explicit id takes priority over the factory. If both are blank, the send fails before
        // any state changes.
        val resolvedClientMessageId = clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
            ?: clientMessageIdFactory().trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("Client message id is required.")
        val normalizedItems = normalizeCurrentItems(normalizedThreadId, currentItems)
        val nextCursor = restoreMirroredThread(normalizedThreadId)?.nextCursor
        // Reuse a pending item from an earlier attempt with the same client message id.
        val existingPending = normalizedItems.lastOrNull { item ->
            item.clientMessageId == resolvedClientMessageId &&
                item.sendState == "pending" &&
                isRetryableOutgoingMediaKind(item.kind)
        }
        // Reusing the pending item keeps a retry from adding a second pending entry for the same
        // client message id.
        val prepared = if (existingPending != null) {
            val state = ChatThreadState(normalizedThreadId, normalizedItems, nextCursor)
            rememberThread(normalizedThreadId, normalizedItems, nextCursor)
            ChatPreparedPendingMedia(state, resolvedClientMessageId, existingPending)
        } else {
            preparePendingMedia(normalizedThreadId, normalizedItems, normalizedDraft, resolvedClientMessageId)
        }
        val pendingState = prepared.state
        val pendingItem = prepared.pendingItem
        val pendingItems = pendingState.items
        // The pending state is reported before the upload starts, so the caller has it even if the
        // upload fails.
        onPendingPersisted(pendingState)
        try {
            val uploadDraft = withContext(Dispatchers.Default) {
                uploadOutgoingMediaDraft(normalizedDraft)
            }
            return withSessionRefreshRetry(
                currentSessionReader = currentSessionReader,
                sessionSaver = sessionSaver,
                refreshSessionCall = refreshSessionCall,
                missingSessionMessage = "\u8bf7\u5148\u767b\u5f55\u540e\u518d\u67e5\u770b\u804a\u5929\u8bb0\u5f55\u3002"
            ) { snapshot ->
                sendUploadedMedia(snapshot, pendingItem, uploadDraft, pendingItems, nextCursor)
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown unchanged so it is not wrapped as a send failure.
            throw error
        } catch (error: ChatBusyDecisionRequiredException) {
            // This exception passes through unwrapped so the caller can handle it separately.
            throw error
        } catch (error: Exception) {
            // Any other failure carries the pending state and client message id so the caller can
            // keep or retry the pending item.
            throw ChatSendMediaException(pendingState, resolvedClientMessageId, error)
        }
    }
}
