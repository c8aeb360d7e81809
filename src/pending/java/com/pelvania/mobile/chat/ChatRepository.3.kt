package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.withSessionRefreshRetry

class ChatRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val loadMessagePageCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String?,
        Int,
        String
    ) -> ChatHistoryPage
) {
    private val realtimeMerger = ChatRealtimeMerger(
        itemKey = { item -> item.identityKey() },
        sortComparator = { first, second ->
            first.updatedAt.compareTo(second.updatedAt)
                .takeIf { it != 0 }
                ?: first.messageId.compareTo(second.messageId)
        }
    )

    suspend fun loadMessageByExactId(threadId: String, messageId: String): ChatMessageItem {
        val normalizedThreadId = normalizeThreadId(threadId)
        val normalizedMessageId = messageId.trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("Message id is required.")
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再查看聊天记录。"
        ) { snapshot ->
            // Walks the history newest-first, at most 20 pages, until the message shows up.
            var cursor: String? = null
            val visitedCursors = linkedSetOf<String>()
            repeat(20) {
                val page = loadMessagePageCall(
                    snapshot,
                    normalizedThreadId,
                    cursor,
                    50,
                    "desc"
                )
                // The sequence stops normalizing items at the first match on the trimmed id.
                val match = page.items.asSequence()
                    .mapNotNull { item -> normalizeMessageItem(normalizedThreadId, item, true) }
                    .firstOrNull { mapped -> mapped.messageId == normalizedMessageId }
                if (match != null) {
                    return@withSessionRefreshRetry match
                }
                val nextCursor = page.nextCursor?.trim()?.takeIf { it.isNotEmpty() }
                // Paging continues whenever a non-blank cursor comes back, even if hasMore is
                // false; only the absence of both means the thread has been exhausted.
                if (!page.hasMore && nextCursor == null) {
                    throw IllegalStateException(
                        "agent_shared_message_not_found: message $normalizedMessageId was not found in thread $normalizedThreadId"
                    )
                }
                // hasMore is true here but there is no cursor to follow, so the history is treated
                // as inconsistent rather than as a missing message.
                if (nextCursor == null) {
                    throw IllegalStateException(
                        "agent_shared_message_history_invalid: history has more pages without a cursor"
                    )
                }
                // A cursor seen before would make the walk revisit the same pages, so a repeat
                // fails at once instead of burning the remaining page budget.
                if (!visitedCursors.add(nextCursor)) {
                    throw IllegalStateException(
                        "agent_shared_message_history_invalid: history cursor repeated"
                    )
                }
                cursor = nextCursor
            }
            // Reached only after 20 pages of 50, so at most 1000 messages are searched before
            // giving up.
            throw IllegalStateException(
                "agent_shared_message_not_found: message $normalizedMessageId was not found in thread $normalizedThreadId"
            )
        }
    }

    suspend fun loadOlderMessages(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        cursor: String
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        // A blank cursor makes no network call; it returns the current items with the mirrored
        // thread's cursor, which may be null.
        val normalizedCursor = cursor.trim().takeIf { it.isNotEmpty() }
            ?: return ChatThreadState(
                threadId = normalizedThreadId,
                items = normalizeCurrentItems(normalizedThreadId, currentItems),
                nextCursor = restoreMirroredThread(normalizedThreadId)?.nextCursor
            )
        val existingItems = normalizeCurrentItems(normalizedThreadId, currentItems)
        return withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再查看聊天记录。"
        ) { snapshot ->
            val page = loadMessagePageCall(
                snapshot,
                normalizedThreadId,
                normalizedCursor,
                50,
                "desc"
            )
            val incomingItems = page.items.mapNotNull { item ->
                normalizeMessageItem(normalizedThreadId, item, true)
            }
            // Filtering after the merge also drops hidden messages that arrive in the new page.
            val nextItems = applyHiddenMessageFilter(
                realtimeMerger.merge(existingItems, incomingItems),
                readHiddenMessageKeys(normalizedThreadId)
            )
            rememberThread(normalizedThreadId, nextItems, page.nextCursor)
            ChatThreadState(
                threadId = normalizedThreadId,
                items = nextItems,
                nextCursor = page.nextCursor
            )
        }
    }

}
