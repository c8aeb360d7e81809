package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.withSessionRefreshRetry

class ChatRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    private val loadMessagePageCall: suspend (NativeAuthSessionSnapshot, String, String?, Int, String) -> ChatHistoryPage,
) {
    suspend fun restoreLastThread(): ChatThreadState? {
        val mirroredThreadId = mirroredThreadId()
        // Without a session the space lookup is skipped and only the mirrored thread is tried.
        if (currentSessionReader() == null) {
            return mirroredThreadId?.let { loadThread(it) }
        }
        val spaceThreadId = try {
            withSessionRefreshRetry(
                readCurrentSession = currentSessionReader,
                saveSession = sessionSaver,
                refreshSession = refreshSessionCall,
                notLoggedInMessage = "请先登录后再查看聊天记录。",
                executeRequest = { session -> resolveMirroredSpaceThreadId(session) },
            )?.trim()
                ?.takeIf { it.isNotEmpty() }
        } catch (error: NativeAuthApiException) {
            // An expired session still lets the locally mirrored thread be shown.
            if (error.statusCode == 401 && mirroredThreadId != null) {
                return loadThread(mirroredThreadId)
            }
            throw error
        }
        if (spaceThreadId != null) {
            return try {
                loadThread(spaceThreadId)
            } catch (error: Exception) {
                // Retrying the mirrored thread only helps when it names a different thread;
                // otherwise the original error is rethrown.
                if (mirroredThreadId == null || mirroredThreadId == spaceThreadId) throw error
                loadThread(mirroredThreadId)
            }
        }
        return mirroredThreadId?.let { loadThread(it) }
    }

    suspend fun loadThread(threadId: String): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        // The mirror is read before the request so it serves both as merge input and as the
        // failure fallback.
        val fallbackFromMirror = restoreMirroredThread(normalizedThreadId)
        return try {
            withSessionRefreshRetry(
                readCurrentSession = currentSessionReader,
                saveSession = sessionSaver,
                refreshSession = refreshSessionCall,
                notLoggedInMessage = "请先登录后再查看聊天记录。",
                executeRequest = { accessToken ->
                    val page = loadMessagePageCall(accessToken, normalizedThreadId, null, 50, "desc")
                    val serverItems = page.items.mapNotNull { item ->
                        normalizeMessageItem(
                            expectedThreadId = normalizedThreadId,
                            item = item,
                            allowBlankThreadId = true,
                        )
                    }
                    mergeServerHistoryWithLocalState(
                        serverItems = serverItems,
                        mirroredItems = fallbackFromMirror?.items.orEmpty(),
                    ).let { mergedItems ->
                        val hiddenMessageKeys = readHiddenMessageKeys(normalizedThreadId)
                        // Hidden keys are applied after merging, so locally mirrored items are
                        // filtered too.
                        applyHiddenMessageFilter(
                            items = mergedItems,
                            hiddenMessageKeys = hiddenMessageKeys,
                        )
                    }.let { displayItems ->
                        rememberThread(normalizedThreadId, displayItems, page.nextCursor)
                        ChatThreadState(
                            threadId = normalizedThreadId,
                            items = displayItems,
                            nextCursor = page.nextCursor,
                        )
                    }
                },
            )
        } catch (error: Exception) {
            // Any failure, not only auth errors, falls back to the mirrored copy when one exists.
            fallbackFromMirror ?: throw error
        }
    }

    suspend fun loadRelationshipRingHistorySnapshot(): List<ChatMessageItem> {
        var currentThread = restoreLastThread() ?: return emptyList()
        val visitedCursor = linkedSetOf<String>()
        // A missing or blank cursor means there is a single page.
        var cursor = currentThread.nextCursor?.trim()?.takeIf { it.isNotEmpty() } ?: return currentThread.items
        if (!visitedCursor.add(cursor)) {
            return currentThread.items
        }

        while (true) {
            val olderThread = try {
                loadOlderMessages(
                    threadId = currentThread.threadId,
                    currentItems = currentThread.items,
                    cursor = cursor,
                )
            } catch (_: Exception) {
                // Any failure on an older page ends paging and keeps the items already loaded,
                // rather than failing the whole snapshot.
                return currentThread.items
            }

            val nextCursor = olderThread.nextCursor?.trim()?.takeIf { it.isNotEmpty() }
            // Stops when a page added no items and the server handed back the same cursor, so the
            // loop cannot spin on a stalled cursor.
            if (olderThread.items.size <= currentThread.items.size && nextCursor == cursor) {
                return olderThread.items
            }

            currentThread = olderThread
            cursor = nextCursor ?: return currentThread.items
            // A cursor seen before means the server is cycling, so paging stops with what has been
            // gathered.
            if (!visitedCursor.add(cursor)) {
                return currentThread.items
            }
        }
    }
}
