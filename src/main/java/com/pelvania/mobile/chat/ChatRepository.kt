/*
 * Loads, sends and locally mirrors the messages of one chat thread at a time, and turns the
 * server's JSON into ChatMessageItem values and timeline cards. ChatRepository takes every
 * collaborator as a function parameter. fromContext wires these to the HTTP client, the scoped
 * session binding and the on-device stores, while the defaults at the bottom leave network calls
 * unsupported. A typical operation normalizes the thread id and the caller's items, calls the
 * server through withSessionRefreshRetry, merges the result with realtimeMerger, and ends with
 * rememberThread, which rewrites the single mirror snapshot together with that thread's hidden
 * message keys. Sends first write a local placeholder to the mirror and report it through
 * onPendingPersisted before any network call, so an interrupted or failed send can still be shown
 * and retried. The mirror holds one thread at a time, and many methods read it, so its thread id
 * decides whether a stored cursor, hidden keys or a fallback copy apply.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.pelvaniaRuntimeConfigProvider
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pelvania.mobile.auth.EndpointIdStore
import com.pelvania.mobile.auth.NativeAuthApiClient
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionScopeBinding
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.auth.withSessionRefreshRetry
import com.pelvania.mobile.json.SimpleJsonObject
import com.pelvania.mobile.json.simpleJsonObject
import com.pelvania.mobile.json.simpleJsonString
import com.pelvania.mobile.mirror.AppMirrorStore
import com.pelvania.mobile.runtime.RuntimeConfigProvider
import com.pelvania.mobile.session.SessionMirrorStore
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every dependency is an injected function with a default from the bottom of this file, so tests
 * or callers can swap any single network call, store or clock without subclassing. The claim, ack
 * and read-sync calls are internal vals rather than private ones, so other code in the module can
 * reach them directly. The realtimeMerger instance is shared by every merge in this class, so all
 * merges follow its ordering and matching rules.
 */
class ChatRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = defaultCurrentSessionReader(),
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = defaultSessionSaver(),
    private val activeSpaceIdReader: () -> String = defaultActiveSpaceIdReader(),
    private val mirrorReader: () -> ChatMirrorSnapshot = defaultMirrorReader(),
    private val mirrorSaver: (ChatMirrorSnapshot) -> Unit = defaultMirrorSaver(),
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot =
        defaultRefreshSessionCall(),
    private val resolveDefaultThreadCall: suspend (NativeAuthSessionSnapshot, String) -> ChatResolvedThread =
        defaultResolveDefaultThreadCall(),
    private val loadMessagePageCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String?,
        Int,
        String,
    ) -> ChatHistoryPage = defaultLoadMessagePageCall(),
    private val sendTextCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
        String?,
    ) -> ChatMessageItem = defaultSendTextCall(),
    private val createUploadIntentCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String?,
        Long,
        String?,
    ) -> ChatMediaUploadIntent = defaultCreateUploadIntentCall(),
    private val uploadMediaBytesCall: suspend (
        String,
        ByteArray,
        Map<String, String>,
        String,
    ) -> Unit = defaultUploadMediaBytesCall(),
    private val completeUploadIntentCall: suspend (
        NativeAuthSessionSnapshot,
        String,
    ) -> Unit = defaultCompleteUploadIntentCall(),
    private val sendMediaCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
        String,
        Int?,
        String?,
        String,
    ) -> ChatMessageItem = defaultSendMediaCall(),
    private val bufferBusyDecisionCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
    ) -> String = defaultBufferBusyDecisionCall(),
    private val sendBusyDecisionNowCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
    ) -> ChatMessageItem = defaultSendBusyDecisionNowCall(),
    private val recallMessageCall: suspend (
        NativeAuthSessionSnapshot,
        String,
    ) -> ChatMessageItem = defaultRecallMessageCall(),
    private val createPrivateSavedContentCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        Boolean,
        List<String>,
        String,
    ) -> PrivateSavedContentSaveReceipt = defaultCreatePrivateSavedContentCall(),
    internal val claimRealtimeEventsCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        List<String>,
        Int,
        Int,
    ) -> ChatRealtimeClaim = defaultClaimRealtimeEventsCall(),
    internal val ackRealtimeEventsCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        List<String>,
    ) -> ChatRealtimeAck = defaultAckRealtimeEventsCall(),
    internal val syncMessageReadCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
    ) -> ChatMessageReadSyncResult = defaultSyncMessageReadCall(),
    private val messageTimestampFactory: () -> String = defaultMessageTimestampFactory(),
    private val readAtFactory: () -> String = defaultReadAtFactory(),
    private val clientMessageIdFactory: () -> String = defaultClientMessageIdFactory(),
    private val privateSavedContentIdempotencyKeyFactory: () -> String = defaultPrivateSavedContentIdempotencyKeyFactory(),
    private val persistPendingMediaBytes: (
        String?,
        String,
        String?,
        ByteArray,
    ) -> String? = defaultPersistPendingMediaBytes(),
    private val prefetchPendingMediaPreview: suspend (String?, String?) -> Unit =
        defaultPrefetchPendingMediaPreview(),
    private val readPendingMediaBytes: (String?) -> ByteArray? =
        defaultReadPendingMediaBytes(),
    private val deletePendingMedia: (String?) -> Unit = defaultDeletePendingMedia(),
    private val realtimeMerger: ChatRealtimeMerger = ChatRealtimeMerger(),
) {
    // Reads only the local mirror and never the network. A mirror whose thread id is blank or all
    // whitespace reports null, so callers treat it as "no remembered thread".
    fun mirroredThreadId(): String? {
        return mirrorReader().threadId.trim().takeIf { it.isNotEmpty() }
    }

    // Rebuilds a thread purely from the mirror. It returns null unless the mirror holds exactly
    // this thread, compared after the argument is trimmed. A blank argument throws
    // IllegalArgumentException from normalizeThreadId before the mirror is read.
    fun restoreMirroredThread(threadId: String): ChatThreadState? {
        val normalizedThreadId = normalizeThreadId(threadId)
        // The mirror holds a single thread, so any other thread id gets no offline copy at all.
        val mirror = mirrorReader()
        if (mirror.threadId != normalizedThreadId) {
            return null
        }

        // Hidden keys are taken as stored here. saveMirrorSnapshot already trims them and removes
        // blanks and duplicates when it writes them.
        val hiddenKeys = mirror.hiddenMessageKeys.toSet()
        // Each stored entry is a JSON string written by serializeMessageItem. Entries that no
        // longer parse, or that lack a messageId, are dropped silently instead of failing the
        // whole restore.
        val messageItems = mirror.messageJsonItems
            .mapNotNull { encoded ->
                parseMessageItem(
                    rawJson = encoded,
                    fallbackThreadId = normalizedThreadId,
                )
            }
            .let { restored ->
                applyHiddenMessageFilter(restored, hiddenKeys)
            }

        // A stored cursor that is blank after trimming becomes null, which callers read as "no
        // older page known".
        return ChatThreadState(
            threadId = normalizedThreadId,
            items = messageItems,
            nextCursor = mirror.nextCursor?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

    // Picks the thread to open at startup. It prefers the default thread of the active
    // relationship space and falls back to the thread remembered in the mirror.
    suspend fun restoreLastThread(): ChatThreadState? {
        val mirroredThreadId = mirroredThreadId()
        // Without a session there is no server lookup. Only the mirrored thread is tried, and
        // loadThread itself falls back to the mirror copy when its network load fails.
        if (currentSessionReader() == null) {
            return mirroredThreadId?.let { loadThread(it) }
        }
        // Resolves the space's default thread. The result is null when no active space id is set
        // or the server returns a blank thread id.
        val spaceThreadId = try {
            withSessionRefreshRetry(
                currentSessionReader = currentSessionReader,
                sessionSaver = sessionSaver,
                refreshSessionCall = refreshSessionCall,
                missingSessionMessage = "请先登录后再查看聊天记录。",
                operation = { session -> resolveMirroredSpaceThreadId(session) },
            )?.trim()
                ?.takeIf { it.isNotEmpty() }
        } catch (error: NativeAuthApiException) {
            // An expired session still lets the locally mirrored thread be shown.
            if (error.statusCode == 401 && mirroredThreadId != null) {
                // The mirrored thread is loaded instead of surfacing the 401. Any other status, or
                // a 401 with nothing mirrored, is rethrown below.
                return loadThread(mirroredThreadId)
            }
            throw error
        }
        // When the space thread fails to load and a different thread is mirrored, that thread is
        // loaded instead. If nothing is mirrored, or the mirror is the same thread, the original
        // error propagates.
        if (spaceThreadId != null) {
            return try {
                loadThread(spaceThreadId)
            } catch (error: Exception) {
                if (mirroredThreadId == null || mirroredThreadId == spaceThreadId) throw error
                loadThread(mirroredThreadId)
            }
        }
        // With no space thread resolved, the mirrored thread is the only candidate; with neither,
        // the result is null.
        return mirroredThreadId?.let { loadThread(it) }
    }

    // Loads the newest page of a thread and folds in local-only items from the mirror. If anything
    // fails, it returns the mirror copy.
    suspend fun loadThread(threadId: String): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        // The mirror copy is read before the network call. It serves both as the source of
        // local-only items to merge and as the fallback result when the load fails.
        val fallbackFromMirror = restoreMirroredThread(normalizedThreadId)
        return try {
            // The first page is requested newest first with 50 items. Server items whose thread id
            // is blank are adopted into this thread, while items from other threads are dropped by
            // normalizeMessageItem.
            withSessionRefreshRetry(
                currentSessionReader = currentSessionReader,
                sessionSaver = sessionSaver,
                refreshSessionCall = refreshSessionCall,
                missingSessionMessage = "请先登录后再查看聊天记录。",
                operation = { accessToken ->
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
                        // Hidden keys are read at merge time, so keys hidden by
                        // deleteMessagesLocally stay hidden even though the server still returns
                        // those messages.
                        applyHiddenMessageFilter(
                            items = mergedItems,
                            hiddenMessageKeys = hiddenMessageKeys,
                        )
                    }.let { displayItems ->
                        rememberThread(normalizedThreadId, displayItems, page.nextCursor)
                        // The cursor returned is the server page's cursor, not the mirrored one,
                        // so paging restarts from the fresh first page.
                        ChatThreadState(
                            threadId = normalizedThreadId,
                            items = displayItems,
                            nextCursor = page.nextCursor,
                        )
                    }
                },
            )
        } catch (error: Exception) {
            // Any failure, including one raised by withSessionRefreshRetry itself, yields the
            // mirror copy when one exists for this thread; otherwise the original error is
            // rethrown.
            fallbackFromMirror ?: throw error
        }
    }

    // Gathers as much of the thread's history as can be fetched, page after page, and returns
    // whatever was collected when paging stops. Paging stops when the server gives no cursor, when
    // a cursor repeats, when a page adds no items and returns the same cursor, or when a request
    // throws.
    suspend fun loadRelationshipRingHistorySnapshot(): List<ChatMessageItem> {
        // With no thread to restore, the snapshot is empty instead of an error.
        var currentThread = restoreLastThread() ?: return emptyList()
        // Cursors already requested are kept here, so a server that cycles between cursors cannot
        // make the loop run forever.
        val visitedCursor = linkedSetOf<String>()
        // A first page without a cursor is the whole history, so it is returned as is.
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
                // A failing older page ends the walk quietly. The caller gets every item merged so
                // far, and the mirror already holds them because loadOlderMessages rewrote it
                // after each page.
                return currentThread.items
            }

            val nextCursor = olderThread.nextCursor?.trim()?.takeIf { it.isNotEmpty() }
            // Stall detection: the merged list did not grow and the server handed back the cursor
            // it was just given. Example: 50 items before, 50 after, cursor "c2" in and "c2" out,
            // so the walk stops.
            if (olderThread.items.size <= currentThread.items.size && nextCursor == cursor) {
                return olderThread.items
            }

            currentThread = olderThread
            // A missing next cursor means the oldest page has been reached.
            cursor = nextCursor ?: return currentThread.items
            // A cursor seen before means the server is looping, so the items collected so far are
            // returned.
            if (!visitedCursor.add(cursor)) {
                return currentThread.items
            }
        }
    }

    // Finds one message by its exact server id, searching the thread newest first and touching
    // neither the mirror nor the hidden-key filter.
    suspend fun loadMessageByExactId(threadId: String, messageId: String): ChatMessageItem {
        val normalizedThreadId = normalizeThreadId(threadId)
        // A blank id is rejected before any request is made.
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
            // Tracks cursors already used so that a looping history is reported as invalid instead
            // of being fetched again.
            val visitedCursors = linkedSetOf<String>()
            // Twenty pages of 50 bound the search to at most 1000 messages. An older message is
            // reported as not found even though the history is longer.
            repeat(20) {
                val page = loadMessagePageCall(
                    snapshot,
                    normalizedThreadId,
                    cursor,
                    50,
                    "desc"
                )
                // Matching uses the normalized messageId only. Aliases and client message ids are
                // not consulted.
                val match = page.items.asSequence()
                    .mapNotNull { item -> normalizeMessageItem(normalizedThreadId, item, true) }
                    .firstOrNull { mapped -> mapped.messageId == normalizedMessageId }
                if (match != null) {
                    return@withSessionRefreshRetry match
                }
                val nextCursor = page.nextCursor?.trim()?.takeIf { it.isNotEmpty() }
                // The server reports no more pages and gives no cursor, so the message is not in
                // this thread.
                if (!page.hasMore && nextCursor == null) {
                    throw IllegalStateException(
                        "agent_shared_message_not_found: message $normalizedMessageId was not found in thread $normalizedThreadId"
                    )
                }
                // More pages are claimed but no cursor came with them, so paging cannot continue
                // and the history is treated as malformed.
                if (nextCursor == null) {
                    throw IllegalStateException(
                        "agent_shared_message_history_invalid: history has more pages without a cursor"
                    )
                }
                // A cursor that comes back a second time would restart a page already searched, so
                // the walk stops with an error.
                if (!visitedCursors.add(nextCursor)) {
                    throw IllegalStateException(
                        "agent_shared_message_history_invalid: history cursor repeated"
                    )
                }
                cursor = nextCursor
            }
            // Reached only after 20 pages without a match; it is reported with the same not-found
            // code as the end of history.
            throw IllegalStateException(
                "agent_shared_message_not_found: message $normalizedMessageId was not found in thread $normalizedThreadId"
            )
        }
    }

    // Fetches the page behind the given cursor and merges it into the caller's items. It returns
    // the merged thread with the next, older cursor and mirrors the result.
    suspend fun loadOlderMessages(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        cursor: String
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        // A blank cursor means there is nothing older to request. The caller's items come back
        // normalized, with whatever cursor the mirror holds, and no request is made.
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
            // Items from the older page that belong to another thread, or that lack an id, are
            // dropped.
            val incomingItems = page.items.mapNotNull { item ->
                normalizeMessageItem(normalizedThreadId, item, true)
            }
            // The older page is merged into the items already shown, and hidden keys from the
            // mirror are applied again to the combined list.
            val nextItems = applyHiddenMessageFilter(
                realtimeMerger.merge(existingItems, incomingItems),
                readHiddenMessageKeys(normalizedThreadId)
            )
            // The mirror takes the new cursor, including a null one at the start of history, so a
            // later restore resumes paging from here.
            rememberThread(normalizedThreadId, nextItems, page.nextCursor)
            ChatThreadState(
                threadId = normalizedThreadId,
                items = nextItems,
                nextCursor = page.nextCursor
            )
        }
    }

    // Sends a text message in two phases. A placeholder is mirrored and reported first; then the
    // server call runs and the confirmed message is merged over it. Failures come back as typed
    // exceptions that carry the thread state the UI should show.
    suspend fun sendText(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        body: String,
        clientMessageId: String?,
        quote: ChatMessageQuote?,
        onPendingPersisted: (ChatThreadState) -> Unit
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        val normalizedBody = body.trim()
        // The body is trimmed before the emptiness check and before sending, so whitespace-only
        // text is rejected.
        require(normalizedBody.isNotEmpty()) { "Message body is required." }
        // Resolution order: the caller's id, then a freshly generated one, else an error. Reusing
        // the caller's id on a retry gives the placeholder the same "pending-" message id as the
        // first attempt.
        val normalizedClientMessageId = clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
            ?: clientMessageIdFactory().trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("Client message id is required.")
        // Caller items from other threads, or without ids, are dropped before the placeholder is
        // added.
        val normalizedItems = currentItems.mapNotNull { normalizeMessageItem(normalizedThreadId, it, true) }
        // The cursor is carried over from the mirror because sending does not change paging.
        val nextCursor = restoreMirroredThread(normalizedThreadId)?.nextCursor
        // Local placeholder shown until the server confirms the message.
        val pendingItem = ChatMessageItem(
            threadId = normalizedThreadId,
            messageId = "pending-$normalizedClientMessageId",
            clientMessageId = normalizedClientMessageId,
            senderAccountId = currentAccountId(),
            body = normalizedBody,
            createdAt = messageTimestampFactory(),
            kind = "text",
            status = "pending",
            quote = quote?.let { normalizeMessageQuote(it) }
        )
        // The placeholder is merged into the current items with the same merger later used for the
        // server copy, so both go through the same matching.
        val pendingItems = realtimeMerger.merge(normalizedItems, listOf(pendingItem))
        val pendingState = ChatThreadState(normalizedThreadId, pendingItems, nextCursor)
        // The session check comes before any mirror write. Without a session, nothing is persisted
        // and onPendingPersisted is never called.
        requireSession()
        // The placeholder is written to the mirror before the callback, so the UI shows state that
        // a process restart would also restore.
        rememberThread(normalizedThreadId, pendingItems, nextCursor)
        onPendingPersisted(pendingState)
        try {
            // The quote is sent only as its trimmed message id. The full quote object stays on the
            // local placeholder.
            val serverItem = withSessionRefreshRetry(
                currentSessionReader = currentSessionReader,
                sessionSaver = sessionSaver,
                refreshSessionCall = refreshSessionCall,
                missingSessionMessage = "请先登录后再查看聊天记录。"
            ) { session ->
                sendTextCall(
                    session,
                    normalizedThreadId,
                    normalizedBody,
                    normalizedClientMessageId,
                    quote?.messageId?.trim()?.takeIf { it.isNotEmpty() }
                )
            }
            // The returned message must belong to this thread; a blank thread id is adopted.
            // Anything else is treated as a malformed response.
            val normalizedServerItem = normalizeMessageItem(normalizedThreadId, serverItem, true)
                ?: throw IllegalStateException("Core API returned an invalid thread message.")
            // Merging the server item over the placeholder list lets the merger replace or
            // reconcile the placeholder with the confirmed message.
            val mergedItems = realtimeMerger.merge(pendingItems, listOf(normalizedServerItem))
            rememberThread(normalizedThreadId, mergedItems, nextCursor)
            return ChatThreadState(normalizedThreadId, mergedItems, nextCursor)
        } catch (error: NativeAuthApiException) {
            // A 202 response carrying a busy decision means the message was not sent yet. The
            // placeholder is dropped from state and mirror, and the caller gets the decision, the
            // client id and the body, so the prompt can re-offer the draft.
            if (error.statusCode == 202) {
                val decision = parseBusySendDecision(error.rawJson)
                if (decision != null) {
                    val state = ChatThreadState(normalizedThreadId, normalizedItems, nextCursor)
                    rememberThread(normalizedThreadId, normalizedItems, nextCursor)
                    throw ChatBusyDecisionRequiredException(
                        state,
                        decision,
                        normalizedClientMessageId,
                        normalizedBody,
                        error
                    )
                }
            }
            // Only a 409 with this exact error code is treated as a cooldown. Other 409 responses
            // fall through to the generic failure below.
            val cooldownDetails = if (error.statusCode == 409 && error.code == "pair_chat_cooldown_active") {
                parseCooldownActiveDetails(error.rawJson)
            } else {
                null
            }
            // During a cooldown the placeholder is also removed and the mirror rewritten without
            // it, and the exception carries the prompt text and the mediation and cooldown
            // sessions for the UI.
            if (cooldownDetails != null) {
                val state = ChatThreadState(normalizedThreadId, normalizedItems, nextCursor)
                rememberThread(normalizedThreadId, normalizedItems, nextCursor)
                throw ChatCooldownActiveException(
                    state,
                    cooldownDetails.promptText,
                    cooldownDetails.mediationSession,
                    cooldownDetails.cooldownSession,
                    error
                )
            }
            // Other API errors keep the placeholder in the mirror and hand the caller the pending
            // state. The caller can then mark it failed with markFailedMessage using the same
            // client id.
            throw ChatSendTextException(pendingState, normalizedClientMessageId, error)
        } catch (error: CancellationException) {
            // Cancellation is rethrown unwrapped so that coroutine cancellation keeps working.
            // This catch sits before the generic Exception branch, which would otherwise wrap it.
            throw error
        } catch (error: Exception) {
            // Any other failure is wrapped the same way as an API error, with the pending state
            // and the client message id.
            throw ChatSendTextException(pendingState, normalizedClientMessageId, error)
        }
    }

    /**
     * Merges incoming items (realtime events or locally built placeholders) into the thread's
     * current items and mirrors the result; the mirrored cursor is kept.
     */
    fun applyRealtime(
        threadId: String,
        items: List<ChatMessageItem>,
        incoming: List<ChatMessageItem>,
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        // Incoming items for other threads are dropped, so a realtime batch mixing threads cannot
        // leak messages into this one.
        val incomingItems = incoming.mapNotNull { normalizeMessageItem(normalizedThreadId, it, true) }
        val mergedItems = realtimeMerger.merge(normalizeCurrentItems(normalizedThreadId, items), incomingItems)
        // The cursor is kept from the mirror only when the mirror holds this thread; otherwise it
        // becomes null.
        val nextCursor = restoreMirroredThread(normalizedThreadId)?.nextCursor
        rememberThread(normalizedThreadId, mergedItems, nextCursor)
        return ChatThreadState(normalizedThreadId, mergedItems, nextCursor)
    }

    /** Mirrors the given thread state as it stands, replacing the mirrored items. */
    fun replaceMirroredThread(threadState: ChatThreadState): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadState.threadId)
        // Normalization here drops items of other threads and items without ids before the list
        // overwrites the mirror.
        val items = normalizeCurrentItems(normalizedThreadId, threadState.items)
        rememberThread(normalizedThreadId, items, threadState.nextCursor)
        return ChatThreadState(normalizedThreadId, items, threadState.nextCursor)
    }

    // Recalls one message on the server and merges the returned tombstone into the caller's items.
    // Nothing is changed locally before the server answers.
    suspend fun recallMessage(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        messageId: String
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        val normalizedMessageId = messageId.trim()
        // The id is trimmed and must not be empty; it is sent as given after trimming.
        require(normalizedMessageId.isNotEmpty()) { "Message id is required." }
        val normalizedItems = normalizeCurrentItems(normalizedThreadId, currentItems)
        val nextCursor = restoreMirroredThread(normalizedThreadId)?.nextCursor
        // The session check runs before the network call, so a missing session fails with the
        // login message without touching state.
        requireSession()
        val recalledItem = withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再查看聊天记录。"
        ) { session ->
            recallMessageCall(session, normalizedMessageId)
        }
        // Blank thread ids are not accepted here. The recalled message must name this thread
        // explicitly, or the response is treated as invalid.
        val normalizedRecalledItem = normalizeMessageItem(normalizedThreadId, recalledItem, false)
            ?: throw IllegalStateException("Core API returned an invalid recalled message.")
        // The merger folds the recalled version into the list so the original entry shows its
        // recalled form.
        val mergedItems = realtimeMerger.merge(normalizedItems, listOf(normalizedRecalledItem))
        rememberThread(normalizedThreadId, mergedItems, nextCursor)
        return ChatThreadState(normalizedThreadId, mergedItems, nextCursor)
    }

    // Hides messages on this device only. Their stable keys are added to the mirror's hidden list
    // and no server call is made. Later loads, pages and realtime merges keep filtering them out.
    fun deleteMessagesLocally(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        messageKeys: Collection<String>
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        // Keys are trimmed, blanks dropped and duplicates removed before use.
        val normalizedKeys = messageKeys.mapNotNull { key -> key.trim().takeIf { it.isNotEmpty() } }.distinct()
        // With no usable key, nothing is written and the current items come back unchanged.
        if (normalizedKeys.isEmpty()) {
            return ChatThreadState(
                normalizedThreadId,
                normalizeCurrentItems(normalizedThreadId, currentItems),
                restoreMirroredThread(normalizedThreadId)?.nextCursor
            )
        }
        val normalizedItems = normalizeCurrentItems(normalizedThreadId, currentItems)
        // The mirror is read once and used for both the cursor and the existing hidden keys, so
        // both come from the same snapshot.
        val snapshot = mirrorReader()
        // When the mirror already holds this thread, its cursor is taken directly, avoiding a
        // second full restore.
        val nextCursor = if (snapshot.threadId == normalizedThreadId) {
            snapshot.nextCursor?.trim()?.takeIf { it.isNotEmpty() }
        } else {
            restoreMirroredThread(normalizedThreadId)?.nextCursor
        }
        // Hidden keys already stored for this thread are kept alongside the new ones.
        val hiddenMessageKeys = (
            (if (snapshot.threadId == normalizedThreadId) snapshot.hiddenMessageKeys else emptyList()) +
                normalizedKeys
            ).distinct()
        // Filtering uses the combined key set, so both earlier and newly hidden messages disappear
        // from the result.
        val visibleItems = applyHiddenMessageFilter(normalizedItems, hiddenMessageKeys.toSet())
        // saveMirrorSnapshot is called directly instead of rememberThread. rememberThread would
        // reread the old hidden keys from the mirror and lose the new ones.
        saveMirrorSnapshot(normalizedThreadId, visibleItems, nextCursor, hiddenMessageKeys)
        return ChatThreadState(normalizedThreadId, visibleItems, nextCursor)
    }

    // Saves selected messages to the user's private collection or as a note on the server. Input
    // is validated strictly first: 1 to 100 unique keys, every key matching exactly one shown
    // item, and every item saveable.
    suspend fun saveMessagesAsPrivateContent(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        messageKeys: Collection<String>,
        saveAsNote: Boolean
    ): PrivateSavedContentSaveReceipt {
        val normalizedThreadId = normalizeThreadId(threadId)
        // Keys are trimmed and blanks dropped but not deduplicated, so a repeated key fails the
        // uniqueness check below instead of being silently merged.
        val selectedKeys = messageKeys.mapNotNull { key -> key.trim().takeIf { it.isNotEmpty() } }
        require(selectedKeys.isNotEmpty()) { "At least one message key is required." }
        require(selectedKeys.size <= 100) { "No more than 100 messages can be saved at once." }
        require(selectedKeys.distinct().size == selectedKeys.size) { "Selected message keys must be unique." }
        // Items are matched by their stable key, which is the client message id when one exists
        // and the server id otherwise. A key holding the server id of an item that also has a
        // client id does not match that item.
        val selectedItems = normalizeCurrentItems(normalizedThreadId, currentItems)
            .filter { selectedKeys.contains(chatMessageStableKey(it)) }
        // Catches both missing keys and keys matching more than one item. For example, 3 keys
        // matching 2 items, or 2 keys matching 3 items, both fail.
        require(selectedItems.size == selectedKeys.size) { "Selected messages are missing." }
        require(canSaveMessagesAsPrivateContent(selectedItems)) { "Selected messages are not saveable." }
        // The server receives message ids, not the stable keys used for matching, so each selected
        // item must carry a non-blank server id.
        val selectedMessageIds = selectedItems.map { item ->
            item.messageId.trim().takeIf { it.isNotEmpty() }
                ?: throw IllegalStateException("Selected message is missing a server id.")
        }
        // One idempotency key is generated per call and captured by the operation below. If the
        // operation runs more than once, every run sends the same key.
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

    // Sends an image, video or voice note. A placeholder backed by bytes stored on the device is
    // reported first; then the upload and message creation run. Failures are wrapped with the
    // pending state so the placeholder can be marked failed and retried.
    suspend fun sendMedia(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        draft: ChatOutgoingMediaDraft,
        clientMessageId: String? = null,
        onPendingPersisted: (ChatThreadState) -> Unit = {}
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        // Unsupported kinds, blank mime types and empty byte arrays are rejected here, before any
        // id is generated or anything is stored.
        val normalizedDraft = normalizeOutgoingMediaDraft(draft)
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
        // A pending media placeholder with the same client id means an earlier attempt already
        // stored the bytes and mirrored the placeholder. It is reused as is and only the mirror is
        // refreshed.
        val prepared = if (existingPending != null) {
            val state = ChatThreadState(normalizedThreadId, normalizedItems, nextCursor)
            rememberThread(normalizedThreadId, normalizedItems, nextCursor)
            ChatPreparedPendingMedia(state, resolvedClientMessageId, existingPending)
        } else {
            // Otherwise the bytes are written to device storage and a new placeholder is merged in
            // and mirrored.
            preparePendingMedia(normalizedThreadId, normalizedItems, normalizedDraft, resolvedClientMessageId)
        }
        val pendingState = prepared.state
        val pendingItem = prepared.pendingItem
        val pendingItems = pendingState.items
        // The callback runs before the upload, so the UI can show the placeholder even while a
        // long upload is in progress.
        onPendingPersisted(pendingState)
        try {
            // The upload draft is prepared on Dispatchers.Default, off the caller's dispatcher,
            // before any network work starts.
            val uploadDraft = withContext(Dispatchers.Default) {
                sendUploadDraft(normalizedDraft)
            }
            // sendMediaSend runs inside the session wrapper, so it receives a session snapshot
            // from withSessionRefreshRetry and its result becomes the returned thread state.
            return withSessionRefreshRetry(
                currentSessionReader = currentSessionReader,
                sessionSaver = sessionSaver,
                refreshSessionCall = refreshSessionCall,
                missingSessionMessage = "\u8bf7\u5148\u767b\u5f55\u540e\u518d\u67e5\u770b\u804a\u5929\u8bb0\u5f55\u3002"
            ) { snapshot ->
                sendMediaSend(snapshot, pendingItem, uploadDraft, pendingItems, nextCursor)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ChatBusyDecisionRequiredException) {
            // A busy-decision prompt is passed through as is, because it already carries the state
            // the prompt should show.
            throw error
        } catch (error: Exception) {
            // Other failures carry the pending state and client id, matching how sendText reports
            // failures.
            throw ChatSendMediaException(pendingState, resolvedClientMessageId, error)
        }
    }

    // Stores the draft's bytes on the device, builds and mirrors a pending placeholder pointing at
    // the stored file, and returns the state together with that placeholder for the send step.
    suspend fun preparePendingMedia(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        draft: ChatOutgoingMediaDraft,
        clientMessageId: String?,
    ): ChatPreparedPendingMedia {
        val normalizedThreadId = normalizeThreadId(threadId)
        val normalizedDraft = normalizeOutgoingMediaDraft(draft)
        // Uses the same id resolution order as sendText: caller id, generated id, otherwise an
        // error.
        val normalizedClientMessageId = clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
            ?: clientMessageIdFactory().trim().takeIf { it.isNotEmpty() }
            ?: error("Client message id is required.")
        val normalizedCurrentItems = normalizeCurrentItems(normalizedThreadId, currentItems)
        val currentNextCursor = restoreMirroredThread(normalizedThreadId)?.nextCursor
        // The session check precedes the write to storage, so no attachment file is created for a
        // signed-out user.
        requireSession()
        // The storage callback returns the file path or null. A null result stops the send before
        // any placeholder exists, so no placeholder ever points at a missing file.
        val storedAttachmentPath = withContext(Dispatchers.IO) {
            persistPendingMediaBytes(
                normalizedClientMessageId,
                normalizedDraft.mimeType,
                normalizedDraft.fileName,
                normalizedDraft.bytes,
            )
        } ?: throw IllegalStateException("Attachment could not be stored on this device.")
        // The placeholder carries the local path, mime type, file name, duration and source, which
        // retryFailedMedia later reads back to rebuild the upload.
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
        // The placeholder is merged into the normalized current items and the result is mirrored
        // before preview prefetching starts.
        val nextItems = realtimeMerger.merge(normalizedCurrentItems, listOf(pendingItem))
        val state = ChatThreadState(
            normalizedThreadId,
            nextItems,
            currentNextCursor,
        )
        rememberThread(normalizedThreadId, nextItems, currentNextCursor)
        try {
            // Prefetch receives the kind and the stored path. Only cancellation escapes; any other
            // error is swallowed.
            prefetchPendingMediaPreview(normalizedDraft.kind, storedAttachmentPath)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (ignored: Exception) {
            // Preview prefetching is best effort; a failure must not block the pending message.
        }
        return ChatPreparedPendingMedia(
            state = state,
            clientMessageId = normalizedClientMessageId,
            pendingItem = pendingItem,
        )
    }

    // Asks the server to buffer a message held behind a busy decision. It returns the parsed
    // buffered message and leaves thread state and mirror untouched.
    suspend fun bufferBusyDecision(prompt: PendingBusyPrompt): BusyBufferedMessage {
        val normalizedDecisionId = prompt.decisionId.trim()
        // The decision id is trimmed and required; the prompt's client message id is passed
        // through unchanged.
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

    // Tells the server to send a busy-decision message now and merges the returned message into
    // the caller's items. No placeholder is created, unlike sendText.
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
        // The returned message must belong to this thread; a blank thread id is adopted.
        val normalizedMessage = normalizeMessageItem(normalizedThreadId, sentMessage, true)
            ?: error("Core API returned an invalid busy decision message.")
        // The merged list and the mirrored cursor are written back, so the mirror keeps its paging
        // position.
        val nextItems = realtimeMerger.merge(normalizedCurrentItems, listOf(normalizedMessage))
        rememberThread(normalizedThreadId, nextItems, currentNextCursor)
        return ChatThreadState(
            threadId = normalizedThreadId,
            items = nextItems,
            nextCursor = currentNextCursor,
        )
    }

    // Retries a failed image, video or voice-note send using the bytes kept on the device. It
    // flips the item back to pending, persists that state, then uploads and sends again.
    suspend fun retryFailedMedia(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        message: ChatMessageItem,
        onPendingPersisted: (ChatThreadState) -> Unit,
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        // Blank thread ids are not adopted here, so the message must name this thread explicitly.
        val retryMessage = normalizeMessageItem(normalizedThreadId, message, false)
            ?: throw IllegalArgumentException("Message does not belong to the active thread.")
        // Only items already marked failed can be retried; pending items go through sendMedia's
        // reuse path instead.
        require(retryMessage.sendState == "failed") {
            "Only failed media messages can be retried."
        }
        require(isRetryableOutgoingMediaKind(retryMessage.kind)) {
            "Only image, video, or voice-note messages can be retried."
        }
        // The client id, mime type and local path must all survive on the failed item, because
        // they are the only link to the stored bytes and to the original send.
        val clientMessageId = retryMessage.clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("Client message id is required for media retry.")
        val mimeType = retryMessage.mediaMimeType?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("Attachment mime type is unavailable on this device.")
        val localAttachmentPath = retryMessage.localAttachmentPath?.trim()?.takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("Attachment file is unavailable on this device.")
        val normalizedCurrentItems = normalizeCurrentItems(normalizedThreadId, currentItems)
        val restoredThread = restoreMirroredThread(normalizedThreadId)
        val nextCursor = restoredThread?.nextCursor
        // Every item matching the client id, or one of its client id aliases, is switched to
        // pending. Other items are left untouched.
        val pendingItems = updateMessageSendState(
            items = normalizedCurrentItems,
            clientMessageId = clientMessageId,
            sendState = "pending",
        )
        // If the caller's list no longer contains the item, a pending copy of the given message is
        // sent instead, so the retry still has a placeholder to resolve.
        val pendingRetryMessage = pendingItems.firstOrNull { it.clientMessageId == clientMessageId }
            ?: retryMessage.copy(sendState = "pending")
        val pendingThread = ChatThreadState(
            threadId = normalizedThreadId,
            items = pendingItems,
            nextCursor = nextCursor,
        )
        // The stored bytes are read before the session check and before any mirror write. A
        // deleted attachment fails fast and leaves the item shown as failed.
        val bytes = withContext(Dispatchers.IO) { readPendingMediaBytes(localAttachmentPath) }
            ?: throw IllegalStateException("Attachment is unavailable on this device.")
        val draft = withContext(Dispatchers.Default) {
            retryUploadDraft(retryMessage, mimeType, bytes)
        }
        // Everything that can fail locally has run by now. The session check comes next, and only
        // then are the pending state mirrored and the callback fired.
        requireSession()
        rememberThread(normalizedThreadId, pendingItems, nextCursor)
        onPendingPersisted(pendingThread)
        return try {
            // retryFailedMediaSend gets the pending placeholder, the rebuilt draft and the
            // original local path, and its result becomes the returned thread state.
            withSessionRefreshRetry(
                currentSessionReader = currentSessionReader,
                sessionSaver = sessionSaver,
                refreshSessionCall = refreshSessionCall,
                missingSessionMessage = "请先登录后再查看聊天记录。",
            ) { activeSession ->
                retryFailedMediaSend(
                    snapshot = activeSession,
                    pendingItem = pendingRetryMessage,
                    uploadDraft = draft,
                    normalizedAttachmentPath = localAttachmentPath,
                    pendingItems = pendingItems,
                    nextCursor = nextCursor,
                )
            }
        } catch (cancellationException: CancellationException) {
            throw cancellationException
        } catch (error: Exception) {
            // A failure reports the pending thread and the client id, so the caller can mark the
            // item failed again.
            throw ChatSendMediaException(
                state = pendingThread,
                clientMessageId = clientMessageId,
                cause = error,
            )
        }
    }

    /**
     * Reports the partner's unread messages among the visible items as read, and returns the
     * thread with the messages the server confirmed marked read.
     */
    suspend fun syncVisibleMessagesRead(
        threadId: String,
        visibleItems: List<ChatMessageItem>,
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        val accountId = currentAccountId()
        // Only messages that are sent, not yet read, and not from the current account are
        // reported. Own messages never count, and neither do pending or failed placeholders.
        val unread = visibleItems.filter { item ->
            item.readState != "read" && item.sendState == "sent" && !item.isOwnMessage(accountId)
        }
        // One read time is used for every message in this batch.
        val readAt = readAtFactory()
        // With nothing unread, no request is made, but the items below are still mirrored.
        val synced = if (unread.isEmpty()) {
            emptyMap()
        } else {
            // Messages are reported one at a time inside a single wrapper call. If the wrapper
            // runs its operation again, the whole batch is reported again.
            withSessionRefreshRetry(
                currentSessionReader = currentSessionReader,
                sessionSaver = sessionSaver,
                refreshSessionCall = refreshSessionCall,
                missingSessionMessage = "请先登录后再查看聊天记录。",
            ) { session ->
                unread.associate { item ->
                    item.messageId to syncMessageReadCall(session, item.messageId, DEFAULT_READ_SURFACE, readAt)
                }
            }
        }
        // Only messages the server reports as synced change, and their readAt takes the server's
        // syncedAt instead of the local time.
        val nextItems = visibleItems.map { item ->
            val result = synced[item.messageId]?.takeIf { it.synced } ?: return@map item
            item.copy(readState = "read", readAt = result.syncedAt)
        }
        val nextCursor = restoreMirroredThread(normalizedThreadId)?.nextCursor
        // The mirror is rewritten with the visible items passed in, keeping the mirrored cursor.
        rememberThread(normalizedThreadId, nextItems, nextCursor)
        return ChatThreadState(normalizedThreadId, nextItems, nextCursor)
    }

    // Marks local sends with the given client id as failed, optionally setting a status on both
    // the item and its timeline card. The mirror is written only when something changed.
    fun markFailedMessage(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        clientMessageId: String?,
        status: String? = null,
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        // Items of other threads, or without ids, are dropped from the result as well as from the
        // mirror.
        val normalizedItems = currentItems.mapNotNull { item ->
            normalizeMessageItem(normalizedThreadId, item, true)
        }
        val restoredThread = restoreMirroredThread(normalizedThreadId)
        val nextCursor = restoredThread?.nextCursor
        // A blank or null client id leaves the list untouched, so nothing is marked and nothing is
        // written.
        val failedItems = updateMessageSendState(
            items = normalizedItems,
            clientMessageId = clientMessageId,
            sendState = "failed",
            status = status,
        )
        // updateMessageSendState returns its input list when nothing matched, so the mirror write
        // is skipped for unknown ids.
        if (failedItems != normalizedItems) {
            rememberThread(normalizedThreadId, failedItems, nextCursor)
        }
        return ChatThreadState(
            threadId = normalizedThreadId,
            items = failedItems,
            nextCursor = nextCursor,
        )
    }

    // Removes a pending media placeholder that the user cancelled and deletes its stored bytes. No
    // server call is made.
    fun cancelPendingMedia(
        threadId: String,
        currentItems: List<ChatMessageItem>,
        clientMessageId: String?,
    ): ChatThreadState {
        val normalizedThreadId = normalizeThreadId(threadId)
        // Cancellation only applies to media kinds in the pending state; a null or blank id
        // matches nothing.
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
        // Every pending item sharing the target's client id is removed, not just the first match.
        val updatedItems = targetItem
            ?.let { target ->
                normalizedItems.filterNot { item ->
                    item.clientMessageId == target.clientMessageId &&
                        item.sendState == "pending"
                }
            }
            ?: normalizedItems
        // The stored file is deleted, and the mirror rewritten, only when an item was actually
        // removed.
        if (updatedItems != normalizedItems) {
            // Deletion failures are swallowed by runCatching, so a missing file cannot block the
            // cancel.
            targetItem?.localAttachmentPath?.let { path ->
                runCatching { deletePendingMedia(path) }
            }
            rememberThread(normalizedThreadId, updatedItems, nextCursor)
        }
        return ChatThreadState(
            threadId = normalizedThreadId,
            items = updatedItems,
            nextCursor = nextCursor,
        )
    }

    // Claims pending realtime events once, applies those for this thread to the local state,
    // authorizes decision wheel animations and acknowledges the handled events.
    suspend fun consumeRealtimeOnce(
        threadId: String,
        currentItems: List<ChatMessageItem>,
    ): ChatRealtimeConsumeResult {
        val normalizedThreadId = normalizeThreadId(threadId)
        // The starting state holds the caller's items normalized to this thread, plus the mirrored
        // cursor.
        var state = ChatThreadState(
            threadId = normalizedThreadId,
            items = currentItems.mapNotNull {
                normalizeMessageItem(
                    expectedThreadId = normalizedThreadId,
                    item = it,
                    allowBlankThreadId = true,
                )
            },
            nextCursor = restoreMirroredThread(normalizedThreadId)?.nextCursor,
        )
        // Mutable holders passed into consumeRealtimeClaim; their values are read later when
        // decision-wheel animations are authorized.
        val claimAccountId = Ref.ObjectRef<String>().apply { element = "" }
        val claimEndpointId = Ref.ObjectRef<String>().apply { element = "" }
        // Events are claimed under the session wrapper. Which consumer and topics are used is
        // decided inside consumeRealtimeClaim.
        val claim = withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再查看聊天记录。",
        ) { snapshot ->
            consumeRealtimeClaim(snapshot, claimAccountId, claimEndpointId)
        }
        // An empty claim returns immediately with zero counts and the unchanged state, and no ack
        // is sent.
        if (claim.events.isEmpty()) {
            return ChatRealtimeConsumeResult(state = state, claimed = 0, handled = 0, acked = 0, failed = 0)
        }

        val handledEventIds = mutableListOf<String>()
        val decisionWheelAnimationPointers = mutableListOf<DecisionWheelAnimationPointer>()
        val decisionWheelAnimationEvents = mutableListOf<ChatRealtimeEvent>()
        var shouldSyncMirror = false
        // Events for other threads are skipped without being marked handled, so they stay
        // unacknowledged for another consumer or a later claim.
        claim.events.forEach { event ->
            when (event.topic) {
                "message.recalled" -> {
                    if (event.threadId != normalizedThreadId) return@forEach
                    // Recall and read updates rewrite the mirror themselves when they change an
                    // item, so the mirror follows each event as it is applied.
                    state = applyRealtimeRecallState(state, event)
                    handledEventIds += event.eventId
                }

                "message.read" -> {
                    if (event.threadId != normalizedThreadId) return@forEach
                    state = applyRealtimeReadState(state, event)
                    handledEventIds += event.eventId
                }

                "message.created" -> {
                    if (event.threadId != normalizedThreadId) return@forEach
                    // Kinds that need server-side detail set a flag, and the whole thread is
                    // reloaded once after the ack.
                    if (shouldHydrateThreadFromRealtime(event)) {
                        shouldSyncMirror = true
                    }
                    // An event that cannot become a message item, for example one without a
                    // message id, is not marked handled and so is not acknowledged.
                    val item = realtimeEventToMessageItem(event) ?: return@forEach
                    // The created message is merged immediately, so the returned state includes it
                    // even if the later reload fails.
                    state = state.copy(items = realtimeMerger.merge(state.items, listOf(item)))
                    handledEventIds += event.eventId
                }

                "decision_wheel.animation_ready" -> {
                    // Animation events are deferred until every message event is applied, so the
                    // target message may already be present when its pointer is checked.
                    decisionWheelAnimationEvents += event
                }
            }
        }
        // The active space id is read once and used for every animation authorization in this
        // batch.
        val activeSpaceId = activeSpaceIdReader().trim()
        decisionWheelAnimationEvents.forEach { event ->
            val pointer = event.decisionWheelAnimationPointer
            // A pointer that is missing or belongs to another thread cannot be played here. The
            // event is acknowledged so it is not claimed again.
            if (pointer == null || pointer.threadId.trim() != normalizedThreadId) {
                handledEventIds += event.eventId
                return@forEach
            }
            // The target message is not loaded yet; an event whose thread cannot be loaded stays unacknowledged.
            if (state.items.none { it.messageId.trim() == pointer.messageId.trim() }) {
                state = runCatching { loadThread(normalizedThreadId) }.getOrNull() ?: return@forEach
            }
            // Authorization sees the current items, the active space and thread, and the account
            // and endpoint captured during the claim. Only an authorized result adds a pointer.
            authorizeDecisionWheelAnimation(
                pointer = pointer,
                currentItems = state.items,
                currentSpaceId = activeSpaceId,
                currentThreadId = normalizedThreadId,
                currentAccountId = claimAccountId.element,
                endpointId = claimEndpointId.element,
            )?.let { decisionWheelAnimationPointers += it.pointer }
            // The event is acknowledged whether or not authorization produced a pointer.
            handledEventIds += event.eventId
        }
        // When nothing was handled, no ack is sent, but pointers gathered so far are still
        // returned.
        if (handledEventIds.isEmpty()) {
            return ChatRealtimeConsumeResult(
                state = state,
                claimed = claim.events.size,
                handled = 0,
                acked = 0,
                failed = 0,
                decisionWheelAnimationPointers = decisionWheelAnimationPointers,
            )
        }

        // Only handled event ids are acknowledged, together with the claim they came from.
        val ack = withSessionRefreshRetry(
            currentSessionReader = currentSessionReader,
            sessionSaver = sessionSaver,
            refreshSessionCall = refreshSessionCall,
            missingSessionMessage = "请先登录后再查看聊天记录。",
        ) { snapshot ->
            consumeRealtimeAck(snapshot, claim, handledEventIds)
        }
        // Ids the server reports as already acknowledged count as acknowledged too.
        val ackedCount = ack.ackedEventIds.size + ack.alreadyAckedEventIds.size
        // The reload happens after the ack, so a failed reload cannot leave events unacknowledged.
        // On failure the merged state is kept.
        val resultState = if (!shouldSyncMirror) state else runCatching { loadThread(normalizedThreadId) }.getOrDefault(state)
        // failed counts handled ids the server did not confirm, floored at zero. Example: 5
        // handled, 3 acked and 1 already acked gives failed = 1.
        return ChatRealtimeConsumeResult(
            state = resultState,
            claimed = claim.events.size,
            handled = handledEventIds.size,
            acked = ackedCount,
            failed = (handledEventIds.size - ackedCount).coerceAtLeast(0),
            decisionWheelAnimationPointers = decisionWheelAnimationPointers,
        )
    }

    // Runs the server side of a media send: create an upload intent, upload the bytes with
    // retries, mark the intent complete, then create the message. The returned message replaces
    // the pending placeholder in the thread and the mirror.
    suspend fun completeMediaSend(
        session: NativeAuthSessionSnapshot,
        pendingItem: ChatMessageItem,
        pendingItems: List<ChatMessageItem>,
        mediaBytes: ByteArray,
        nextCursor: String?,
    ): ChatThreadState {
        val clientMessageId = pendingItem.clientMessageId?.trim()?.ifEmpty { null }
            ?: throw IllegalStateException("Client message id is required.")
        val mediaMimeType = pendingItem.mediaMimeType?.trim()?.ifEmpty { null }
            ?: throw IllegalStateException("Attachment mime type is unavailable on this device.")
        // Media sends are tied to the active relationship space; without one, the send stops
        // before any request is made.
        val relationshipSpaceId = readActiveRelationshipSpaceId()
            ?: throw IllegalStateException("当前关系能力快照不可用，暂不能发送媒体。")
        // The intent asks for purpose "voice-note" for voice notes and "chat-import" for other
        // kinds, and declares the exact byte count being uploaded.
        val uploadIntent = createUploadIntentCall(
            session,
            uploadIntentPurposeForKind(pendingItem.kind),
            mediaMimeType,
            pendingItem.fileName,
            mediaBytes.size.toLong(),
            relationshipSpaceId,
        )
        try {
            // The upload goes straight to the URL from the intent with the headers it requires,
            // not through the API client.
            uploadMediaBytesWithRetry(
                uploadUrl = uploadIntent.uploadUrl,
                mediaBytes = mediaBytes,
                requiredHeaders = uploadIntent.requiredHeaders,
                mediaMimeType = mediaMimeType,
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Upload failures are rewrapped with a message naming the upload host and port, and
            // keep the original error as the cause.
            throw IllegalStateException(
                buildMediaUploadFailureMessage(
                    uploadUrl = uploadIntent.uploadUrl,
                    error = error,
                ),
                error,
            )
        }
        // Completion runs after a successful upload and before the message is created. A failure
        // here propagates as it is.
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
            // The created message must belong to the placeholder's thread; a blank thread id is
            // adopted.
            val sent = normalizeMessageItem(threadId, sentItem, allowBlankThreadId = true)
                ?: throw IllegalStateException("Core API returned an invalid media message.")
            val nextItems = realtimeMerger.merge(pendingItems, listOf(sent))
            // The stored bytes are deleted only when the sent message's kind is not image, video
            // or voice-note. Deletion errors are ignored.
            pendingItem.localAttachmentPath
                ?.takeIf { shouldDeleteDeliveredPendingMedia(sent) }
                ?.let { attachmentPath ->
                    runCatching {
                        deletePendingMedia(attachmentPath)
                    }
                }
            // The mirror gets the merged list with the cursor passed in, so paging state is not
            // altered by the send.
            rememberThread(pendingItem.threadId, nextItems, nextCursor)
            return ChatThreadState(pendingItem.threadId, nextItems, nextCursor)
        } catch (error: NativeAuthApiException) {
            if (error.statusCode == 202) {
                val decision = parseBusySendDecision(error.rawJson)
                if (decision != null) {
                    // On a busy decision, the pending placeholder for this client id is removed
                    // and the mirror rewritten. The prompt shows a label for the media kind as its
                    // draft text.
                    val nextItems = pendingItems.filterNot {
                        it.clientMessageId == clientMessageId && it.sendState == "pending"
                    }
                    val promptState = ChatThreadState(pendingItem.threadId, nextItems, nextCursor)
                    rememberThread(pendingItem.threadId, nextItems, nextCursor)
                    throw ChatBusyDecisionRequiredException(
                        state = promptState,
                        decision = decision,
                        clientMessageId = clientMessageId,
                        draftText = busyPromptDraftLabelForKind(pendingItem.kind),
                        cause = error,
                    )
                }
            }
            // Any other API error propagates to the caller, which wraps it with the pending state.
            throw error
        }
    }

    // Uploads with up to three attempts. Retryable errors wait 800 ms after the first failure and
    // 1600 ms after the second; a non-retryable error, or the third failure, is thrown at once.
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
                throw error
            } catch (error: Exception) {
                lastError = error
                // The third attempt never waits; its error is thrown immediately.
                if (attemptIndex == 2 || !isRetryableMediaUploadError(error)) {
                    throw error
                }
                // Example: attempt 0 fails and waits 800 ms, attempt 1 fails and waits 1600 ms,
                // attempt 2 either succeeds or throws.
                delay(800L * (attemptIndex + 1))
            }
        }
        throw lastError ?: IllegalStateException("Media upload failed.")
    }

    // Writes the given items and cursor as the mirror for this thread and carries over that
    // thread's hidden keys. Switching the mirror to another thread starts with no hidden keys,
    // because readHiddenMessageKeys returns none when the mirror holds a different thread.
    fun rememberThread(
        threadId: String,
        items: List<ChatMessageItem>,
        nextCursor: String? = null,
    ) {
        val normalizedThreadId = normalizeThreadId(threadId)
        val hiddenMessageKeys = readHiddenMessageKeys(normalizedThreadId)
        saveMirrorSnapshot(
            threadId = normalizedThreadId,
            items = items,
            nextCursor = nextCursor,
            hiddenMessageKeys = hiddenMessageKeys.toList(),
        )
    }

    // Builds and saves the one mirror snapshot. Hidden items are filtered out, items of other
    // threads dropped, each item serialized to JSON, and hidden keys trimmed and deduplicated.
    private fun saveMirrorSnapshot(
        threadId: String,
        items: List<ChatMessageItem>,
        nextCursor: String?,
        hiddenMessageKeys: List<String>,
    ) {
        // Filtering runs before normalization, so the stable key is computed from the item as
        // given.
        val visibleItems = applyHiddenMessageFilter(items, hiddenMessageKeys.toSet())
            .mapNotNull { item ->
                normalizeMessageItem(
                    expectedThreadId = threadId,
                    item = item,
                    allowBlankThreadId = true,
                )
            }
        // A blank cursor is stored as null, which restoreMirroredThread also reads as "no cursor".
        val snapshot = ChatMirrorSnapshot(
            threadId = threadId,
            nextCursor = nextCursor?.trim()?.ifEmpty { null },
            messageJsonItems = visibleItems.map(::serializeMessageItem),
            hiddenMessageKeys = hiddenMessageKeys
                .mapNotNull { messageKey -> messageKey.trim().ifEmpty { null } }
                .distinct(),
        )
        mirrorSaver(snapshot)
    }

    companion object {
        /**
         * Longest side, in pixels, that optimized outgoing images are sampled down toward.
         */
        private const val CHAT_OUTGOING_IMAGE_MAX_DIMENSION_PX = 1600

        /**
         * JPEG quality used when re-encoding outgoing images.
         */
        private const val CHAT_OUTGOING_IMAGE_JPEG_QUALITY = 82

        /**
         * Decides whether an image draft should be re-encoded before upload: the kind is image,
         * the source is not the sticker source, the mime type is in the supported set and the
         * payload is over 2,200,000 bytes. Example: a 3 MB PNG photo qualifies; a 2,000,000-byte
         * JPEG does not.
         */
        internal fun shouldOptimizeOutgoingImageDraftForUpload(draft: ChatOutgoingMediaDraft): Boolean {
            if (draft.kind.trim().lowercase() != "image") {
                return false
            }
            // Sticker images are uploaded exactly as they are.
            if (draft.source?.trim()?.equals("pelvania-sticker", ignoreCase = true) == true) {
                return false
            }
            val supportedMimeTypes = setOf(
                "image/jpeg",
                "image/png",
                "image/webp",
                "image/heic",
                "image/heif",
                "image/bmp"
            )
            val normalizedMimeType = draft.mimeType.trim().lowercase()
            if (normalizedMimeType !in supportedMimeTypes) {
                return false
            }
            // Strictly greater than the limit, so a draft of exactly 2,200,000 bytes is left as
            // is.
            return draft.bytes.size > 2_200_000
        }

        /**
         * Wires a production repository: stores and the API client are built from the application
         * context, and each injected call becomes a real HTTP request or store access. Calls not
         * passed here keep their defaults.
         */
        fun fromContext(context: Context, expectedSession: NativeAuthSessionSnapshot?): ChatRepository {
            val applicationContext = context.applicationContext
            val runtimeConfigProvider = pelvaniaRuntimeConfigProvider()
            val endpointIdStore = EndpointIdStore.fromContext(applicationContext)
            val sessionStore = NativeAuthSessionStore(SessionMirrorStore.fromContext(applicationContext))
            // All session reads and saves go through this binding, built from the session store
            // and the caller's expected session.
            val scopedSessionBinding = NativeAuthSessionScopeBinding(sessionStore, expectedSession)
            val appMirrorStore = AppMirrorStore.fromContext(applicationContext)
            val chatMirrorStore = ChatMirrorStore.fromContext(applicationContext)
            val pendingMediaStore = ChatPendingMediaStore.fromContext(applicationContext)
            // The bundled CA bytes are null when the asset is absent, and are used both by the API
            // client and by direct media uploads.
            val bundledDebugCaPem = loadBundledDebugCaPem(applicationContext)
            val authorityHost = apiAuthorityHostProvider(runtimeConfigProvider)
            val apiClient = NativeAuthApiClient(
                baseUrlProvider = apiUrlProvider(runtimeConfigProvider),
                authorityHostProvider = authorityHost,
                endpointIdProvider = endpointIdProvider(endpointIdStore),
                debugCaPem = bundledDebugCaPem,
            )
            // The authority headers are read from the mirror at call time.
            val headers = { appMirrorStore.read().relationshipAuthorityHeaders() }
            // The active space id is read from the mirror at each call, not captured once, so
            // space changes apply to later requests.
            val activeSpaceId = { appMirrorStore.read().activeRelationshipSpaceIdOrNull() }
            val resolveThread = ResolvedThreadRequest(apiClient, appMirrorStore::read)
            val historyPage = HistoryPageRequest(apiClient, appMirrorStore::read)
            val realtimeClaim = RealtimeClaimRequest(apiClient, appMirrorStore::read)
            val realtimeAck = RealtimeAckRequest(apiClient)
            val readSync = MessageReadSyncRequest(apiClient, appMirrorStore::read)
            // A created message may come alone or wrapped in "message".
            fun parseCreatedMessage(rawJson: String, threadId: String): ChatMessageItem {
                // A body carrying a busy decision is turned into a 202 NativeAuthApiException,
                // which sendText and completeMediaSend catch to show the busy prompt.
                throwIfRelationshipSendDecision(rawJson)
                val root = JSONObject(rawJson)
                // Thread mismatch is allowed while parsing; the repository's normalizeMessageItem
                // decides afterward whether the message belongs to the thread.
                return parseServerMessageItem(threadId, root.optJSONObject("message") ?: root, allowThreadMismatch = true)
                    ?: throw IllegalStateException("Core API returned an invalid thread message.")
            }

            // bufferBusyDecisionCall, sendBusyDecisionNowCall, the timestamp and id factories and
            // prefetchPendingMediaPreview are not passed here, so those keep the defaults declared
            // at the bottom of this file.
            return ChatRepository(
                currentSessionReader = scopedSessionBinding::read,
                sessionSaver = scopedSessionBinding::save,
                activeSpaceIdReader = { activeSpaceId().orEmpty() },
                mirrorReader = chatMirrorStore::read,
                mirrorSaver = chatMirrorStore::save,
                refreshSessionCall = { session -> apiClient.refreshSession(session) },
                resolveDefaultThreadCall = { session, spaceId -> resolveThread(session, spaceId) },
                loadMessagePageCall = { session, threadId, cursor, limit, order ->
                    historyPage(session, threadId, cursor, limit, order)
                },
                sendTextCall = { session, threadId, text, clientMessageId, quoteMessageId ->
                    parseCreatedMessage(
                        apiClient.postAuthorizedJson(
                            session = session,
                            path = "/messages/text",
                            body = buildCreateTextMessageBody(threadId, activeSpaceId(), text, clientMessageId, quoteMessageId),
                            headers = headers(),
                        ),
                        threadId,
                    )
                },
                createUploadIntentCall = { session, purpose, mimeType, fileName, byteSize, spaceId ->
                    parseMediaUploadIntent(
                        apiClient.postAuthorizedJson(
                            session = session,
                            path = "/media/upload-intents",
                            body = buildCreateUploadIntentBody(purpose, mimeType, fileName, byteSize, spaceId),
                            headers = headers(),
                        ),
                    )
                },
                uploadMediaBytesCall = { uploadUrl, bytes, requiredHeaders, mimeType ->
                    uploadMediaBytes(uploadUrl, bytes, requiredHeaders, mimeType, authorityHost(), bundledDebugCaPem)
                },
                completeUploadIntentCall = { session, mediaKey ->
                    apiClient.postAuthorizedJson(
                        session = session,
                        path = "/media/upload-intents/${encodePathSegment(mediaKey)}/complete",
                        body = "{}",
                        headers = headers(),
                    )
                },
                sendMediaCall = { session, threadId, mediaKey, mimeType, kind, durationMs, source, clientMessageId ->
                    parseCreatedMessage(
                        apiClient.postAuthorizedJson(
                            session = session,
                            path = createMediaMessagePath(kind),
                            body = buildCreateMediaMessageRequestBody(threadId, clientMessageId, mediaKey, mimeType, kind, durationMs, source),
                            headers = headers(),
                        ),
                        threadId,
                    )
                },
                recallMessageCall = { session, messageId ->
                    val rawJson = apiClient.postAuthorizedJson(
                        session = session,
                        path = "/messages/${encodePathSegment(messageId)}/recall",
                        body = "{}",
                        headers = headers(),
                    )
                    val root = JSONObject(rawJson)
                    val message = root.optJSONObject("message") ?: root
                    parseServerMessageItem(message.optString("threadId"), message, allowThreadMismatch = true)
                        ?: throw IllegalStateException("Core API returned an invalid recalled message.")
                },
                createPrivateSavedContentCall = { session, threadId, saveAsNote, messageIds, idempotencyKey ->
                    parsePrivateSavedContentSaveReceipt(
                        apiClient.postAuthorizedJson(
                            session = session,
                            path = privateSavedContentCreatePath(saveAsNote),
                            body = buildCreatePrivateSavedContentBody(threadId, messageIds),
                            headers = headers() + ("Idempotency-Key" to idempotencyKey),
                        ),
                    )
                },
                claimRealtimeEventsCall = { session, consumerId, topics, limit, leaseTtlSec ->
                    realtimeClaim(session, consumerId, topics, limit, leaseTtlSec)
                },
                ackRealtimeEventsCall = { session, consumerId, claimToken, eventIds ->
                    realtimeAck(session, consumerId, claimToken, eventIds)
                },
                syncMessageReadCall = { session, messageId, surface, readAt -> readSync(session, messageId, surface, readAt) },
                persistPendingMediaBytes = { clientMessageId, mimeType, fileName, bytes ->
                    clientMessageId?.let { pendingMediaStore.save(it, mimeType, fileName, bytes) }
                },
                readPendingMediaBytes = { path -> path?.let(pendingMediaStore::readBytes) },
                deletePendingMedia = { path -> path?.let(pendingMediaStore::delete) },
            )
        }

        /**
         * A missing asset gives null; any other error while reading it propagates.
         */
        private fun loadBundledDebugCaPem(context: Context): ByteArray? {
            return try {
                context.assets.open("pelvania_caddy_root_ca.pem").use { input ->
                    input.readBytes()
                }
            } catch (_: FileNotFoundException) {
                null
            }
        }

        /**
         * Builds the relative history URL. The limit is clamped to 1..100, a blank order becomes
         * "desc", and a blank cursor is omitted. Example: thread "t 1", cursor " abc ", limit 500,
         * order "" gives /message-threads/t%201/messages?limit=100&order=desc&cursor=abc.
         */
        internal fun buildHistoryPath(
            threadId: String,
            cursor: String?,
            limit: Int,
            order: String
        ): String {
            val query = buildList {
                add("limit=${limit.coerceIn(1, 100)}")
                add("order=${encodeQueryValue(order.trim().ifEmpty { "desc" })}")
                cursor?.trim()?.takeIf { it.isNotEmpty() }?.let { normalizedCursor ->
                    add("cursor=${encodeQueryValue(normalizedCursor)}")
                }
            }.joinToString("&")
            return "/message-threads/${encodePathSegment(threadId)}/messages?$query"
        }

        /**
         * Builds the text-send JSON. A blank relationship space id becomes null, and the quote id
         * is passed through as given.
         */
        internal fun buildCreateTextMessageBody(
            threadId: String,
            relationshipSpaceId: String?,
            text: String,
            clientMessageId: String,
            quoteMessageId: String?
        ): String {
            return simpleJsonObject(
                "threadId" to simpleJsonString(threadId),
                "relationshipSpaceId" to relationshipSpaceId?.trim()?.takeIf { it.isNotEmpty() }?.let(::simpleJsonString),
                "text" to simpleJsonString(text),
                "clientMessageId" to simpleJsonString(clientMessageId),
                "quoteMessageId" to quoteMessageId?.let(::simpleJsonString)
            )
        }

        /**
         * Turns a successful-looking response that actually asks for a busy decision into a 202
         * exception with code busy_decision_required and the raw body attached.
         */
        fun throwIfRelationshipSendDecision(rawJson: String) {
            if (parseBusySendDecision(rawJson) != null) {
                throw NativeAuthApiException(
                    202,
                    "Relationship send decision is required.",
                    "busy_decision_required",
                    rawJson,
                )
            }
        }

        /**
         * Maps the canonical message inside a busy action response to a sent, active item. The
         * wire kind "voice_note" becomes "voice", unknown kinds become "text", and a missing text
         * takes the default label for the kind.
         */
        fun parseBusyActionMessageItem(rawJson: String): ChatMessageItem {
            val created = parseBusyCanonicalMessageFromAction(rawJson)
            val kind = when (created.candidate.kind) {
                "voice_note" -> "voice"
                "image" -> "image"
                "video" -> "video"
                "interaction" -> "interaction"
                else -> "text"
            }
            return ChatMessageItem(
                messageId = created.messageId,
                threadId = created.threadId,
                clientMessageId = null,
                senderAccountId = created.senderAccountId,
                body = created.candidate.text ?: defaultBodyForKind(kind),
                createdAt = created.committedAt,
                kind = kind,
                status = "active",
                sendState = "sent",
                mediaKey = created.candidate.mediaRef,
                originalAppendSequence = created.appendSequence.toLong(),
            )
        }

        /**
         * Parses the default-thread lookup. A missing spaceId falls back to the expected one, and
         * a missing threadId fails with IllegalArgumentException.
         */
        fun parseResolvedThread(
            rawJson: String,
            expectedSpaceId: String,
        ): ChatResolvedThread {
            val json = JSONObject(rawJson)
            val resolvedSpaceId = json.optString("spaceId").trim().ifEmpty { expectedSpaceId.trim() }
            val resolvedThreadId = json.optString("threadId").trim()
            require(resolvedThreadId.isNotEmpty()) { "threadId is required" }
            return ChatResolvedThread(
                spaceId = resolvedSpaceId,
                threadId = resolvedThreadId,
                resolvedAt = json.optString("resolvedAt").trim(),
            )
        }

        /**
         * Parses one history page. Non-object entries and messages rejected by
         * parseServerMessageItem are skipped, a blank cursor becomes null, and a missing hasMore
         * is read as false.
         */
        fun parseHistoryPage(
            rawJson: String,
            expectedThreadId: String,
            currentAccountId: String? = null,
            counterpartyAccountId: String? = null,
            activeSpaceId: String? = null,
        ): ChatHistoryPage {
            val json = JSONObject(rawJson)
            val itemsJson = json.optJSONArray("items")
            val items = buildList {
                if (itemsJson != null) {
                    for (index in 0 until itemsJson.length()) {
                        val item = itemsJson.optJSONObject(index) ?: continue
                        parseServerMessageItem(
                            expectedThreadId,
                            item,
                            currentAccountId = currentAccountId,
                            counterpartyAccountId = counterpartyAccountId,
                            activeSpaceId = activeSpaceId,
                        )?.let(::add)
                    }
                }
            }
            val nextCursor = json.optString("nextCursor").trim().takeIf { it.isNotEmpty() }
            return ChatHistoryPage(
                items = items,
                nextCursor = nextCursor,
                hasMore = json.optBoolean("hasMore", false),
            )
        }

        /**
         * Parses an upload intent. mediaKey, uploadUrl and expiresAt are required, completeUrl is
         * optional, and required headers with blank values are dropped.
         */
        fun parseMediaUploadIntent(rawJson: String): ChatMediaUploadIntent {
            val json = JSONObject(rawJson)
            val mediaKey = json.optString("mediaKey").trim()
            val uploadUrl = json.optString("uploadUrl").trim()
            val expiresAtIso = json.optString("expiresAt").trim()
            require(mediaKey.isNotEmpty()) { "mediaKey is required" }
            require(uploadUrl.isNotEmpty()) { "uploadUrl is required" }
            require(expiresAtIso.isNotEmpty()) { "expiresAt is required" }
            return ChatMediaUploadIntent(
                mediaKey = mediaKey,
                uploadUrl = uploadUrl,
                completeUrl = json.optString("completeUrl").trim().takeIf { it.isNotEmpty() },
                requiredHeaders = parseRequiredHeaders(json.optJSONObject("requiredHeaders")),
                expiresAt = expiresAtIso,
            )
        }

        /**
         * Builds the claim request. Blank topics are dropped, limit is clamped to 1..100 and the
         * lease to at least one second. Example: limit 0 and lease 0 are sent as 1 and 1.
         */
        fun buildRealtimeClaimBody(
            consumerId: String,
            topics: List<String>,
            limit: Int,
            leaseTtlSec: Int,
        ): String {
            return JSONObject()
                .put("consumerId", consumerId.trim())
                .put("topics", JSONArray(topics.map { it.trim() }.filter { it.isNotEmpty() }))
                .put("limit", limit.coerceIn(1, 100))
                .put("leaseTtlSec", leaseTtlSec.coerceAtLeast(1))
                .toString()
        }

        /**
         * Builds the ack request; blank event ids are dropped, the rest trimmed.
         */
        fun buildRealtimeAckBody(
            consumerId: String,
            claimToken: String,
            eventIds: List<String>,
        ): String {
            return JSONObject()
                .put("consumerId", consumerId.trim())
                .put("claimToken", claimToken.trim())
                .put("eventIds", JSONArray(eventIds.map { it.trim() }.filter { it.isNotEmpty() }))
                .toString()
        }

        /**
         * Builds the upload-intent request. spaceId and fileName are added only when non-blank,
         * and sizeBytes only when zero or more.
         */
        fun buildCreateUploadIntentBody(
            purpose: String,
            mimeType: String,
            fileName: String?,
            sizeBytes: Long,
            spaceId: String? = null,
        ): String {
            return JSONObject()
                .put("purpose", purpose.trim())
                .put("mimeType", mimeType.trim())
                .apply {
                    spaceId?.trim()?.takeIf { it.isNotEmpty() }?.let { put("spaceId", it) }
                    fileName?.trim()?.takeIf { it.isNotEmpty() }?.let { put("fileName", it) }
                    if (sizeBytes >= 0L) put("sizeBytes", sizeBytes)
                }
                .toString()
        }

        /**
         * Chooses the body builder by kind, compared case-insensitively after trimming. Example:
         * "Voice-Note" uses the voice builder, which always writes mediaKind "voice-note"; other
         * kinds write their trimmed kind unchanged.
         */
        fun buildCreateMediaMessageRequestBody(
            threadId: String,
            clientMessageId: String,
            mediaKey: String,
            mimeType: String,
            mediaKind: String,
            durationMs: Int?,
            source: String?,
        ): String {
            return when (mediaKind.trim().lowercase(Locale.ROOT)) {
                "voice-note" -> buildCreateVoiceNoteMessageBody(
                    threadId = threadId,
                    clientMessageId = clientMessageId,
                    mediaKey = mediaKey,
                    mimeType = mimeType,
                    durationMs = durationMs,
                    source = source,
                )

                else -> buildCreateMediaMessageBody(
                    threadId = threadId,
                    clientMessageId = clientMessageId,
                    mediaKey = mediaKey,
                    mimeType = mimeType,
                    mediaKind = mediaKind,
                    durationMs = durationMs,
                    source = source,
                )
            }
        }

        private fun buildCreateMediaMessageBody(
            threadId: String,
            clientMessageId: String,
            mediaKey: String,
            mimeType: String,
            mediaKind: String,
            durationMs: Int?,
            source: String?,
        ): String {
            return JSONObject()
                .put("threadId", threadId.trim())
                .put("clientMessageId", clientMessageId.trim())
                .put("mediaKey", mediaKey.trim())
                .put("mimeType", mimeType.trim())
                .put("mediaKind", mediaKind.trim())
                .apply {
                    // Negative durations and blank sources are left out of the body.
                    durationMs?.takeIf { it >= 0 }?.let { put("durationMs", it) }
                    source?.trim()?.takeIf { it.isNotEmpty() }?.let { put("source", it) }
                }
                .toString()
        }

        private fun buildCreateVoiceNoteMessageBody(
            threadId: String,
            clientMessageId: String,
            mediaKey: String,
            mimeType: String,
            durationMs: Int?,
            source: String?,
        ): String {
            return JSONObject()
                .put("threadId", threadId.trim())
                .put("clientMessageId", clientMessageId.trim())
                .put("mediaKey", mediaKey.trim())
                .put("mimeType", mimeType.trim())
                .put("mediaKind", "voice-note")
                .apply {
                    durationMs?.takeIf { it >= 0 }?.let { put("durationMs", it) }
                    source?.trim()?.takeIf { it.isNotEmpty() }?.let { put("source", it) }
                }
                .toString()
        }

        /**
         * Voice notes post to their own endpoint; every other kind, including unknown ones, posts
         * to /messages/media.
         */
        fun createMediaMessagePath(mediaKind: String): String {
            return when (mediaKind.trim().lowercase(Locale.ROOT)) {
                "voice-note" -> "/messages/voice-notes"
                else -> "/messages/media"
            }
        }

        fun buildMessageReadSyncBody(
            surface: String,
            readAt: String,
        ): String {
            return simpleJsonObject(
                "surface" to simpleJsonString(surface),
                "readAt" to simpleJsonString(readAt),
            )
        }

        /**
         * URLEncoder does form encoding, which turns spaces into "+". Replacing "+" with "%20"
         * gives path-safe spaces, while a literal "+" is already encoded as %2B and stays intact.
         * Example: "a b/c" becomes "a%20b%2Fc".
         */
        fun encodePathSegment(value: String): String {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")
        }

        /**
         * Same encoding as encodePathSegment, applied to query values.
         */
        private fun encodeQueryValue(value: String): String {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString()).replace("+", "%20")
        }

        /**
         * Turns one server message object into a ChatMessageItem, or null when it has no id or
         * belongs to another thread while mismatch is not allowed. Recalled messages become
         * tombstones with the recalled label and no media, interaction, call or card details.
         */
        internal fun parseServerMessageItem(
            threadId: String,
            json: JSONObject,
            allowThreadMismatch: Boolean = false,
            currentAccountId: String? = null,
            counterpartyAccountId: String? = null,
            activeSpaceId: String? = null,
        ): ChatMessageItem? {
            val id = json.optString("id").trim()
            if (id.isEmpty()) return null
            // A message without its own threadId is assumed to belong to the requested thread.
            val itemThreadId = json.optString("threadId").trim().ifEmpty { threadId }
            if (!allowThreadMismatch && itemThreadId != threadId) return null
            // Missing kind and status default to "text" and "active".
            val rawKind = json.optString("kind").trim().ifEmpty { "text" }
            val rawStatus = json.optString("status").trim().ifEmpty { "active" }
            val rawBody = json.optString("text").trim()
            val media = parseMediaRef(json.optJSONObject("media"), rawKind)
            val metadata = json.optJSONObject("metadata")
            val semantics = json.optJSONObject("messageSemantics")
            // The sender comes from senderAccountId, then sender.accountId, then a call summary's
            // initiator.
            val senderAccountId = resolveChatSenderAccountId(json)
            val senderType = resolveChatSenderType(json)
            // The interaction type is derived from the kind and text plus hints in the metadata
            // and in the messageSemantics interaction state.
            val interactionType = resolvePairChatInteractionType(
                rawKind,
                rawBody,
                interactionKindHint(metadata),
                interactionResponseKindHint(semantics),
            )
            val callSummary = parseCallSummary(metadata)
            // Card parsing needs the raw message as well as the metadata, because some card kinds
            // read thread, space and activity fields from the message itself.
            val timelineCard = parseTimelineCard(
                rawKind,
                metadata,
                rawBody,
                senderAccountId,
                json,
                currentAccountId,
                counterpartyAccountId,
                activeSpaceId,
            )
            // Without a sender, a decision-wheel card supplies its actor as the sender.
            val resolvedSenderAccountId = senderAccountId
                ?: timelineCard
                    ?.takeIf { it.type == ChatTimelineCardType.DECISION_WHEEL }
                    ?.actorAccountId?.trim()?.takeIf { it.isNotEmpty() }
            val recalledAtIso = json.optString("recalledAt").trim().takeIf { it.isNotEmpty() }
            val recalledByAccountId = json.optString("recalledByAccountId").trim().takeIf { it.isNotEmpty() }
            // Recalled messages keep no media, interaction, call or card details.
            val isRecalledTombstone = rawStatus.equals("recalled", ignoreCase = true)
            // Server messages are always marked sent, and their read state defaults to unread when
            // the server gives none.
            return ChatMessageItem(
                messageId = id,
                threadId = itemThreadId,
                clientMessageId = json.optString("clientMessageId").trim().takeIf { it.isNotEmpty() },
                senderAccountId = resolvedSenderAccountId,
                senderType = senderType,
                body = if (isRecalledTombstone) recalledBodyLabel() else rawBody.ifEmpty { defaultBodyForKind(rawKind) },
                createdAt = json.optString("createdAt").trim().takeIf { it.isNotEmpty() },
                kind = rawKind,
                status = rawStatus,
                sendState = "sent",
                readState = parseReadState(json),
                readAt = parseReadAt(json),
                recalledAt = recalledAtIso,
                recalledByAccountId = recalledByAccountId,
                quote = parseMessageQuote(json.optJSONObject("quote")),
                mediaKey = if (isRecalledTombstone) null else media?.mediaKey,
                mediaMimeType = if (isRecalledTombstone) null else media?.mimeType,
                mediaSignedUrl = if (isRecalledTombstone) null else media?.signedUrl,
                durationMs = if (isRecalledTombstone) null else media?.durationMs,
                mediaSource = if (isRecalledTombstone) null else media?.source,
                interactionType = if (isRecalledTombstone) null else interactionType,
                interactionSource = if (isRecalledTombstone) null else interactionSourceHint(metadata),
                callSummary = if (isRecalledTombstone) null else callSummary,
                timelineCard = if (isRecalledTombstone) null else timelineCard,
                originalAppendSequence = json.optLongOrNull("originalAppendSequence"),
                lastActivityAt = json.optString("lastActivityAt").trim().takeIf { it.isNotEmpty() },
                lastActivityActorAccountId = json.optString("lastActivityActorAccountId").trim().takeIf { it.isNotEmpty() },
                activitySequence = json.optLongOrNull("activitySequence"),
                stateVersion = json.optLongOrNull("stateVersion"),
            )
        }

        /**
         * Returns the first non-blank kind among metadata.interactionKind,
         * metadata.interaction.kind and metadata.payload.kind.
         */
        private fun interactionKindHint(metadataJson: JSONObject?): String? {
            return metadataJson?.let { json ->
                listOf(
                    json.optString("interactionKind").trim().ifEmpty { null },
                    json.optJSONObject("interaction")?.optString("kind")?.trim()?.ifEmpty { null },
                    json.optJSONObject("payload")?.optString("kind")?.trim()?.ifEmpty { null },
                ).firstOrNull { !it.isNullOrBlank() }
            }
        }

        /**
         * Same precedence for the source, but the third candidate sits one level deeper, at
         * metadata.payload.payload.source.
         */
        private fun interactionSourceHint(metadataJson: JSONObject?): String? {
            return metadataJson?.let { json ->
                listOf(
                    json.optString("interactionSource").trim().ifEmpty { null },
                    json.optJSONObject("interaction")?.optString("source")?.trim()?.ifEmpty { null },
                    json.optJSONObject("payload")
                        ?.optJSONObject("payload")
                        ?.optString("source")
                        ?.trim()
                        ?.ifEmpty { null },
                ).firstOrNull { !it.isNullOrBlank() }
            }
        }

        /**
         * Reads messageSemantics.interactionState.responseKind, returning null when absent or
         * blank.
         */
        private fun interactionResponseKindHint(messageSemanticsJson: JSONObject?): String? {
            val interactionState = messageSemanticsJson?.optJSONObject("interactionState")
            return interactionState?.optString("responseKind")?.trim()?.ifEmpty { null }
        }

        /**
         * A quote needs a non-blank messageId; its status defaults to "active" and blank fields
         * become null.
         */
        private fun parseMessageQuote(rawJson: JSONObject?): ChatMessageQuote? {
            if (rawJson == null) {
                return null
            }

            val id = rawJson.optString("messageId").trim()
            if (id.isEmpty()) {
                return null
            }

            return ChatMessageQuote(
                messageId = id,
                senderAccountId = rawJson.optString("senderAccountId").trim().ifEmpty { null },
                kind = rawJson.optString("kind").trim().ifEmpty { null },
                status = rawJson.optString("status").trim().ifEmpty { "active" },
                textPreview = rawJson.optString("textPreview").trim().ifEmpty { null },
                mediaKind = rawJson.optString("mediaKind").trim().ifEmpty { null },
                createdAt = rawJson.optString("createdAt").trim().ifEmpty { null },
            )
        }

        // Prefers a positive reported duration, then the span between the timestamps; otherwise keeps only an explicit zero.
        private fun resolveCallSummaryDurationSec(durationSec: Int?, startedAt: String?, endedAt: String?): Int? {
            if (durationSec != null && durationSec > 0) {
                return durationSec
            }

            // Each missing or unparsable timestamp ends the calculation and keeps only an explicit
            // zero duration.
            val sanitizedStartedAt = startedAt?.trim()?.ifEmpty { null } ?: return durationSec?.takeIf { it == 0 }
            val sanitizedEndedAt = endedAt?.trim()?.ifEmpty { null } ?: return durationSec?.takeIf { it == 0 }
            val started = runCatching { Instant.parse(sanitizedStartedAt) }.getOrNull() ?: return durationSec?.takeIf { it == 0 }
            val ended = runCatching { Instant.parse(sanitizedEndedAt) }.getOrNull() ?: return durationSec?.takeIf { it == 0 }
            // Example: no reported duration, started at 10:00:00Z and ended at 10:02:05Z gives
            // 125. A zero or negative span yields null unless the server reported exactly 0.
            return Duration.between(started, ended).seconds.toInt().takeIf { it > 0 } ?: durationSec?.takeIf { it == 0 }
        }

        /**
         * A call summary is read either from a nested callSummary object or from the metadata
         * itself when its cardType is call-summary, compared case-insensitively.
         */
        private fun parseCallSummary(metadataJson: JSONObject?): ChatCallSummary? {
            if (metadataJson == null) {
                return null
            }

            val summary = when {
                metadataJson.optJSONObject("callSummary") != null -> metadataJson.optJSONObject("callSummary")
                metadataJson.optString("cardType").trim().equals("call-summary", ignoreCase = true) -> metadataJson
                else -> null
            } ?: return null

            // A blank callSessionId returns null from the whole function, because the return
            // inside ifEmpty leaves parseCallSummary.
            val callSessionId = summary.optString("callSessionId").trim().ifEmpty { return null }
            // startedAt falls back to connectedAt when the call start is not given.
            val startedAt = firstNonBlank(summary.optString("startedAt"), summary.optString("connectedAt"))
            val endedAt = firstNonBlank(summary.optString("endedAt"))

            // Missing mediaMode and outcome default to "voice" and "completed", and the call scene
            // is lowercased.
            return ChatCallSummary(
                callSessionId = callSessionId,
                mediaMode = summary.optString("mediaMode").trim().ifEmpty { "voice" },
                outcome = summary.optString("outcome").trim().ifEmpty { "completed" },
                startedAt = startedAt,
                endedAt = endedAt,
                durationSec = resolveCallSummaryDurationSec(
                    durationSec = summary.optInt("durationSec", -1).takeIf { it >= 0 },
                    startedAt = startedAt,
                    endedAt = endedAt,
                ),
                endedByAccountId = summary.optString("endedByAccountId").trim().ifEmpty { null },
                initiatorAccountId = summary.optString("initiatorAccountId").trim().ifEmpty { null },
                coReadingSessionId = summary.optString("coReadingSessionId").trim().ifEmpty { null },
                callScene = summary.optString("callScene").trim().lowercase(Locale.ROOT).ifEmpty { null },
            )
        }

        /**
         * Builds a co-reading result card from a metadata JSON string; bad JSON or a missing
         * cardId gives null. The reader and recipient come from metadata.direction, and the work
         * id falls back through workId, recordId and coReadingRecordId.
         */
        internal fun parseCoReadingResultTimelineCardMetadata(rawMetadataJson: String): ChatTimelineCard? {
            val metadata = runCatching { SimpleJsonObject.parse(rawMetadataJson) }.getOrNull() ?: return null
            val cardId = metadata.string("cardId") ?: return null
            val payload = metadata.obj("direction")
            val reader = payload?.obj("reader")
            val recipient = payload?.obj("recipient")
            val navigation = metadata.obj("navigation")
            // The first boolean found wins: navigation.canOpen, navigation.canNavigate, then the
            // top-level navigationAvailable, canOpen and canNavigate.
            val canOpen = navigation.optionalBoolean("canOpen")
                ?: navigation.optionalBoolean("canNavigate")
                ?: metadata.optionalBoolean("navigationAvailable")
                ?: metadata.optionalBoolean("canOpen")
                ?: metadata.optionalBoolean("canNavigate")
            // The unavailable reason takes the first non-blank status field, checking navigation
            // before the top level. Only when none is present does removedFromAlbum = true give
            // "removed_from_album".
            val unavailableReason = firstNonBlank(
                navigation?.string("unavailableReason"),
                navigation?.string("availability"),
                navigation?.string("availabilityStatus"),
                navigation?.string("governanceStatus"),
                metadata.string("unavailableReason"),
                metadata.string("availability"),
                metadata.string("availabilityStatus"),
                metadata.string("governanceStatus"),
            ) ?: navigation.optionalBoolean("removedFromAlbum")?.takeIf { it }?.let {
                "removed_from_album"
            }
            return ChatTimelineCard(
                type = ChatTimelineCardType.CO_READING_RESULT,
                cardId = cardId,
                title = metadata.string("title"),
                summaryText = metadata.string("summaryText") ?: metadata.string("summary") ?: metadata.string("overview"),
                author = metadata.string("author"),
                performerLabel = metadata.string("performerLabel"),
                coReadingReaderAccountId = reader?.string("accountId"),
                coReadingReaderDisplayName = reader?.string("displayName"),
                coReadingReaderAvatarUrl = reader?.string("avatarUrl"),
                coReadingRecipientAccountId = recipient?.string("accountId"),
                coReadingRecipientDisplayName = recipient?.string("displayName"),
                coReadingRecipientAvatarUrl = recipient?.string("avatarUrl"),
                coReadingRecordId = firstNonBlank(metadata.string("workId"), metadata.string("recordId"), metadata.string("coReadingRecordId")),
                coReadingNavigationAvailable = canOpen,
                coReadingUnavailableReason = unavailableReason,
                durationMs = runCatching { metadata.getInt("durationMs") }.getOrNull(),
                contentId = metadata.string("contentId"),
                status = metadata.string("status"),
                sessionMode = metadata.string("sessionMode"),
                spaceId = metadata.string("spaceId"),
                actorAccountId = metadata.string("actorAccountId"),
                updatedAt = metadata.string("updatedAt"),
                completedAt = firstNonBlank(metadata.string("publishedAt"), metadata.string("completedAt"), metadata.string("createdAt")),
            )
        }

        /**
         * Parses a contract pointer card from a metadata JSON string. Bad JSON gives null instead
         * of throwing.
         */
        internal fun parsePelvaniaContractTimelineCardMetadata(
            rawMetadataJson: String,
            messageBody: String? = null,
            senderAccountId: String? = null,
        ): ChatTimelineCard? {
            val metadata = runCatching { SimpleJsonObject.parse(rawMetadataJson) }.getOrNull() ?: return null
            return parsePelvaniaContractPointerCard(
                metadata = metadata,
                messageBody = messageBody,
                senderAccountId = senderAccountId,
            )
        }

        /**
         * Returns null when the object or key is missing, or when the value is not a boolean that
         * requiredBoolean accepts.
         */
        private fun SimpleJsonObject?.optionalBoolean(key: String): Boolean? {
            if (this == null || !has(key)) return null
            return runCatching { requiredBoolean(key) }.getOrNull()
        }

        /**
         * Chooses and builds the timeline card for a message. Coupon cards are tried first, then
         * the card type from cardType, cardKind or the message kind. Each branch validates its own
         * required fields and returns null when they are missing.
         */
        private fun parseTimelineCard(
        kind: String,
        rawMetadataJson: JSONObject?,
        messageBody: String?,
        senderAccountId: String?,
        rawMessageJson: JSONObject? = null,
        currentAccountId: String? = null,
        counterpartyAccountId: String? = null,
        activeSpaceId: String? = null,
    ): ChatTimelineCard? {
        val normalizedKind = kind.trim().lowercase()
        // Decision wheel cards may arrive without metadata and read their fields from the raw message.
        val metadataJson = rawMetadataJson
            ?: if (normalizedKind in decisionWheelCardTypeKeys()) JSONObject() else return null
        // Coupon messages try the coupon parser first; if it rejects them, they fall through to
        // the generic type dispatch.
        if (kind.trim().equals("coupon-message", ignoreCase = true)) {
            parseComfortCouponTimelineCard(
                metadataJson = metadataJson,
                messageBody = messageBody,
                senderAccountId = senderAccountId,
                rawMessageJson = rawMessageJson,
                currentAccountId = currentAccountId,
                activeSpaceId = activeSpaceId,
            )?.let { return it }
        }
        // Metadata whose cardKind names a coupon award or use is routed to the coupon parser
        // regardless of the message kind.
        if (metadataJson.optString("cardKind").trim() in setOf("comfort_coupon_award", "comfort_coupon_use")) {
            parseComfortCouponTimelineCard(
                metadataJson = metadataJson,
                messageBody = messageBody,
                senderAccountId = senderAccountId,
                rawMessageJson = rawMessageJson,
                currentAccountId = currentAccountId,
                activeSpaceId = activeSpaceId,
            )?.let { return it }
        }

        // The effective type is the first non-blank value among cardType, cardKind and the message
        // kind, all lowercased.
        val effectiveType = metadataJson.optString("cardType")
            .trim()
            .lowercase()
            .ifEmpty {
                metadataJson.optString("cardKind")
                    .trim()
                    .lowercase()
            }
            .ifEmpty { normalizedKind }
        return when (effectiveType) {
            "co-reading-card" -> {
                // A co-reading card needs a cardId; the other fields are optional, and a negative
                // poemIndex is dropped.
                val cardId = metadataJson.optString("cardId").trim().ifEmpty { null } ?: return null
                ChatTimelineCard(
                    type = ChatTimelineCardType.CO_READING,
                    cardId = cardId,
                    title = metadataJson.optString("title").trim().ifEmpty { null },
                    summaryText = metadataJson.optString("summaryText").trim().ifEmpty { null },
                    author = metadataJson.optString("author").trim().ifEmpty { null },
                    previewText = metadataJson.optString("previewText").trim().ifEmpty { null },
                    previewLines = parseStringArray(metadataJson.optJSONArray("previewLines")),
                    contentId = metadataJson.optString("contentId").trim().ifEmpty { null },
                    poemIndex = metadataJson.optInt("poemIndex", -1).takeIf { it >= 0 },
                    status = metadataJson.optString("status").trim().ifEmpty { null },
                    entrySource = metadataJson.optString("entrySource").trim().ifEmpty { null },
                    sessionMode = metadataJson.optString("sessionMode").trim().ifEmpty { null },
                    spaceId = metadataJson.optString("spaceId").trim().ifEmpty { null },
                    actorAccountId = metadataJson.optString("actorAccountId").trim().ifEmpty { null },
                    updatedAt = metadataJson.optString("updatedAt").trim().ifEmpty { null },
                    startedAt = metadataJson.optString("startedAt").trim().ifEmpty { null },
                    completedAt = metadataJson.optString("completedAt").trim().ifEmpty { null },
                    refreshAvailable = metadataJson.optBoolean("refreshAvailable"),
                )
            }
            "co-reading-result-card" -> parseCoReadingResultTimelineCardMetadata(metadataJson.toString())
            "tacit-quiz-card" -> {
                // The quiz fields may be nested under tacitQuizCard or sit directly in the
                // metadata.
                val quizCard = metadataJson.optJSONObject("tacitQuizCard") ?: metadataJson
                val quizSessionId = quizCard.optString("quizSessionId").trim().ifEmpty { null } ?: return null
                val contentAvailability = quizCard.optString("contentAvailability").trim()
                // Only the two known availability values are accepted; anything else drops the
                // card.
                if (contentAvailability !in setOf("available", "content_takedown")) return null
                // Taken-down content shows a fixed replacement text. Otherwise the message body is
                // used, falling back to the quiz's own body, and the card is dropped when both are
                // blank.
                val body = if (contentAvailability == "content_takedown") {
                    "该内容已下架"
                } else {
                    messageBody?.trim()?.ifEmpty { null }
                        ?: quizCard.optString("body").trim().ifEmpty { null }
                        ?: return null
                }
                ChatTimelineCard(
                    type = ChatTimelineCardType.TACIT_QUIZ,
                    cardId = quizCard.optString("cardId").trim().ifEmpty { null },
                    title = quizCard.optString("title").trim().ifEmpty { null },
                    body = body,
                    quizSessionId = quizSessionId,
                    status = quizCard.optString("status").trim().ifEmpty { null },
                    contentAvailability = contentAvailability,
                    originalAppendSequence = rawMessageJson?.optLongOrNull("originalAppendSequence"),
                    lastActivityAt = rawMessageJson?.optString("lastActivityAt")
                        ?.trim()
                        ?.ifEmpty { null },
                    lastActivityActorAccountId = rawMessageJson?.optString("lastActivityActorAccountId")
                        ?.trim()
                        ?.ifEmpty { null },
                    activitySequence = rawMessageJson?.optLongOrNull("activitySequence"),
                    stateVersion = rawMessageJson?.optLongOrNull("stateVersion"),
                )
            }
            "today-topic-card" -> {
                // Today-topic cards are accepted only with every contract field present: cardId,
                // the exact fixed title, a known lifecycle status and availability, an
                // allowedActions field, and, for available content, a revision whose question
                // becomes the body.
                val topic = metadataJson.optJSONObject("todayTopicCard") ?: metadataJson
                val cardId = topic.optString("cardId").trim().ifEmpty { null } ?: return null
                val title = topic.optString("title").trim().ifEmpty { null } ?: return null
                // Any title other than this exact literal string drops the card.
                if (title != "今日话题") return null
                val lifecycleStatus = topic.optString("lifecycleStatus").trim()
                if (lifecycleStatus !in setOf("active", "historical", "retired")) return null
                val contentAvailability = topic.optString("contentAvailability").trim()
                if (contentAvailability !in setOf("available", "content_takedown")) return null
                // The allowedActions key must exist even when empty; refreshAvailable is true only
                // when "replace" is among the actions.
                if (!topic.has("allowedActions")) return null
                val allowedActions = parseStringArray(topic.optJSONArray("allowedActions")).toSet()
                val revision = topic.optJSONObject("revision")
                // Available content without a revision cannot supply a question, so the card is
                // dropped.
                if (contentAvailability == "available" && revision == null) return null
                val question = revision?.optString("question")?.trim()?.ifEmpty { null }
                val body = if (contentAvailability == "content_takedown") {
                    "该内容已下架"
                } else {
                    question ?: return null
                }
                ChatTimelineCard(
                    type = ChatTimelineCardType.TODAY_TOPIC,
                    cardId = cardId,
                    title = title,
                    body = body,
                    hint = revision?.optString("hint")?.trim()?.ifEmpty { null },
                    revisionId = revision?.optString("revisionId")?.trim()?.ifEmpty { null },
                    revisionNumber = revision?.optIntOrNull("revisionNumber"),
                    replacementCount = topic.optIntOrNull("replacementCount"),
                    replacementsRemaining = topic.optIntOrNull("replacementsRemaining"),
                    refreshAvailable = allowedActions.contains("replace"),
                    nextReplaceAllowedAt = topic.optString("nextReplaceAllowedAt").trim().ifEmpty { null },
                    status = lifecycleStatus,
                    lifecycleStatus = lifecycleStatus,
                    contentAvailability = contentAvailability,
                    originalAppendSequence = rawMessageJson?.optLongOrNull("originalAppendSequence"),
                    lastActivityAt = rawMessageJson?.optString("lastActivityAt")
                        ?.trim()
                        ?.ifEmpty { null },
                    lastActivityActorAccountId = rawMessageJson?.optString("lastActivityActorAccountId")
                        ?.trim()
                        ?.ifEmpty { null },
                    activitySequence = rawMessageJson?.optLongOrNull("activitySequence"),
                    stateVersion = rawMessageJson?.optLongOrNull("stateVersion"),
                    allowedActions = allowedActions,
                )
            }
            "pelvania_contract_duo_invitation",
            "pelvania_contract_duo_termination_request",
            -> parsePelvaniaContractPointerCard(
                metadata = SimpleJsonObject.parse(metadataJson.toString()),
                messageBody = messageBody,
                senderAccountId = senderAccountId,
            )
            "decision-wheel-card" -> {
                // A decision-wheel card is built only from a server-drawn live result. The result,
                // the animation block, recallAllowed and the target ids are read from the raw
                // message first, then from the metadata.
                val root = rawMessageJson ?: metadataJson
                val result = root.optJSONObject("result") ?: metadataJson.optJSONObject("result") ?: return null
                val selectedAccountId = result.optString("selectedAccountId").trim().ifEmpty { null } ?: return null
                val generatedAt = result.optString("generatedAt").trim().ifEmpty { null } ?: return null
                // Only results drawn with "server_random" are accepted.
                if (result.optString("randomMethod").trim() != "server_random") return null
                val animation = root.optJSONObject("animation") ?: metadataJson.optJSONObject("animation") ?: return null
                if (animation.optString("kind").trim() != "decision-wheel") return null
                // The animation must be the decision-wheel kind with playback "live_insert_only".
                if (animation.optString("playback").trim() != "live_insert_only") return null
                // recallAllowed must be present in one of the two places, and then must be false.
                // A missing value defaults to true and drops the card.
                if (!root.has("recallAllowed") && !metadataJson.has("recallAllowed")) return null
                val recallAllowed = when {
                    root.has("recallAllowed") -> root.optBoolean("recallAllowed", true)
                    else -> metadataJson.optBoolean("recallAllowed", true)
                }
                if (recallAllowed) return null
                // Targets come from the message, then the metadata, and only then from the current
                // and counterparty account ids.
                val targetAccountIds = if (root.has("targetAccountIds")) {
                    parseStringArray(root.optJSONArray("targetAccountIds"))
                } else if (metadataJson.has("targetAccountIds")) {
                    parseStringArray(metadataJson.optJSONArray("targetAccountIds"))
                } else {
                    listOfNotNull(
                        currentAccountId?.trim()?.ifEmpty { null },
                        counterpartyAccountId?.trim()?.ifEmpty { null },
                    )
                }
                // Exactly two distinct, non-blank targets are required. Example: the same account
                // listed twice drops the card.
                if (targetAccountIds.size != 2 || targetAccountIds.distinct().size != 2 || targetAccountIds.any { it.isBlank() }) {
                    return null
                }
                val opponents = targetAccountIds.map { accountId -> ChatDecisionWheelParticipant(accountId = accountId) }
                // The card id is the first non-blank of the message's messageId, the metadata
                // cardId and the message id.
                val messageId = firstNonBlank(
                    root.optString("messageId"),
                    metadataJson.optString("cardId"),
                    root.optString("id"),
                ) ?: return null
                ChatTimelineCard(
                    type = ChatTimelineCardType.DECISION_WHEEL,
                    cardId = messageId,
                    title = "双人转盘",
                    body = messageBody?.trim()?.ifEmpty { null },
                    spaceId = firstNonBlank(
                        root.optString("spaceId"),
                        metadataJson.optString("spaceId"),
                        activeSpaceId,
                    ),
                    actorAccountId = senderAccountId ?: root.optString("senderAccountId").trim().ifEmpty { null },
                    decisionWheelParticipants = opponents,
                    decisionWheelResultAccountId = selectedAccountId,
                    decisionWheelGeneratedAt = generatedAt,
                    decisionWheelRandomMethod = "server_random",
                    decisionWheelAnimationPlayback = "live_insert_only",
                    decisionWheelRecallAllowed = false,
                    completedAt = root.optString("createdAt").trim().ifEmpty { null },
                )
            }
            else -> null
        }
    }

        /**
         * Builds a contract card from pointer-only metadata, accepting only known statuses and
         * known action values for invitations and termination requests. Any unknown value drops
         * the card instead of showing partial data.
         */
        private fun parsePelvaniaContractPointerCard(
            metadata: SimpleJsonObject,
            messageBody: String? = null,
            senderAccountId: String? = null,
        ): ChatTimelineCard? {
            // strictBoolean must report true; a missing or non-boolean pointerOnly drops the card.
            if (metadata.strictBoolean("pointerOnly") != true) {
                return null
            }
            // cardKind is a fallback for cardType. The value is lowercased before matching, so
            // "Pelvania_Contract_Duo_Invitation" matches too.
            val cardType = metadata.string("cardType") ?: metadata.string("cardKind") ?: return null
            // Status is required and lowercased before it is checked against the allowed sets.
            val status = metadata.string("status")?.lowercase() ?: return null
            val expiresAt = firstNonBlank(metadata.string("expiresAt"), metadata.string("contractExpiresAt"))
            val actionText = firstNonBlank(metadata.string("body"), metadata.string("message"), messageBody)
            val resultText = firstNonBlank(metadata.string("summaryText"), metadata.string("summary"))
            val actorAction = metadata.string("actorAction")?.lowercase()
            return when (cardType.lowercase()) {
                "pelvania_contract_duo_invitation" -> {
                    if (
                        status !in setOf(
                            "pending",
                            "accepted",
                            "rejected",
                            "expired",
                            "goal_satisfied",
                            "reward_preparing",
                            "completed",
                            "terminated",
                            "relationship_ended",
                        )
                    ) {
                        return null
                    }
                    // An invitation needs its invitationId, which also becomes the card id.
                    val invitationId = metadata.string("invitationId") ?: return null
                    val taskId = metadata.string("taskId")
                    val initiatorAction = metadata.string("initiatorAction")?.lowercase()
                    val inviteeAction = metadata.string("inviteeAction")?.lowercase()
                    // Initiator, invitee and actor actions are optional, but when present each
                    // must be one of the invitation pointer actions.
                    if (
                        initiatorAction != null &&
                        initiatorAction !in pelvaniaContractInvitationPointerActions()
                    ) {
                        return null
                    }
                    if (
                        inviteeAction != null &&
                        inviteeAction !in pelvaniaContractInvitationPointerActions()
                    ) {
                        return null
                    }
                    if (
                        actorAction != null &&
                        actorAction !in pelvaniaContractInvitationPointerActions()
                    ) {
                        return null
                    }
                    // The title and body fall back to fixed default texts when the metadata and
                    // message give none.
                    ChatTimelineCard(
                        type = ChatTimelineCardType.PELVANIA_CONTRACT,
                        title = metadata.string("title") ?: "聆伴契约邀请",
                        body = actionText ?: "对方邀请你一起完成这份聆伴契约。",
                        summaryText = resultText,
                        cardId = invitationId,
                        actorAccountId = senderAccountId?.trim()?.takeIf { it.isNotEmpty() },
                        status = status,
                        contractInvitationId = invitationId,
                        contractTaskId = taskId,
                        contractParticipantScope = "duo",
                        contractInitiatorAction = initiatorAction,
                        contractInviteeAction = inviteeAction,
                        contractRewardClaimId = metadata.string("rewardClaimId"),
                        updatedAt = metadata.string("updatedAt"),
                        contractAction = when {
                            // Example: status "completed" gives contract_view_card_pack,
                            // "accepted" with a taskId gives contract_view_duo_task, and "pending"
                            // or any status without a taskId gives contract_open_invitation.
                            status == "completed" -> "contract_view_card_pack"
                            taskId != null && status in setOf(
                                "accepted",
                                "goal_satisfied",
                                "reward_preparing",
                                "terminated",
                            ) -> "contract_view_duo_task"
                            else -> "contract_open_invitation"
                        },
                        contractExpiresAt = expiresAt,
                        contractActorAction = actorAction,
                    )
                }

                "pelvania_contract_duo_termination_request" -> {
                    if (
                        status !in setOf(
                            "pending",
                            "cancelled",
                            "confirmed",
                            "expired",
                            "invalidated",
                            "relationship_ended",
                        )
                    ) {
                        return null
                    }
                    // A termination request needs both its own id and the task id it belongs to.
                    val terminationRequestId = metadata.string("terminationRequestId") ?: return null
                    val taskId = metadata.string("taskId") ?: return null
                    val requesterAction = metadata.string("requesterAction")?.lowercase()
                    val counterpartyAction = metadata.string("counterpartyAction")?.lowercase()
                    // Requester, counterparty and actor actions must each be one of the
                    // termination pointer actions when present.
                    if (
                        requesterAction != null &&
                        requesterAction !in pelvaniaContractTerminationPointerActions()
                    ) {
                        return null
                    }
                    if (
                        counterpartyAction != null &&
                        counterpartyAction !in pelvaniaContractTerminationPointerActions()
                    ) {
                        return null
                    }
                    if (
                        actorAction != null &&
                        actorAction !in pelvaniaContractTerminationPointerActions()
                    ) {
                        return null
                    }
                    // Termination cards always use contract_open_termination as their action.
                    ChatTimelineCard(
                        type = ChatTimelineCardType.PELVANIA_CONTRACT,
                        title = metadata.string("title") ?: "聆伴契约共同终止请求",
                        body = actionText ?: "对方申请共同终止这份聆伴契约。",
                        summaryText = resultText,
                        cardId = terminationRequestId,
                        actorAccountId = senderAccountId?.trim()?.takeIf { it.isNotEmpty() },
                        status = status,
                        contractTerminationRequestId = terminationRequestId,
                        contractTaskId = taskId,
                        contractParticipantScope = "duo",
                        contractRequesterAction = requesterAction,
                        contractCounterpartyAction = counterpartyAction,
                        updatedAt = metadata.string("updatedAt"),
                        contractAction = "contract_open_termination",
                        contractExpiresAt = expiresAt,
                        contractActorAction = actorAction,
                    )
                }

                else -> null
            }
        }

        /**
         * Builds a comfort-coupon card from either the card-style metadata (award or use) or the
         * older event-style metadata with issued/used event types.
         */
        private fun parseComfortCouponTimelineCard(
            metadataJson: JSONObject,
            messageBody: String? = null,
            senderAccountId: String? = null,
            rawMessageJson: JSONObject? = null,
            currentAccountId: String? = null,
            activeSpaceId: String? = null,
        ): ChatTimelineCard? {
            val metadata = metadataJson
            val cardKind = metadata.optString("cardKind").trim()
            // Card-style coupons require cardId, couponId, threadId, title and reason, plus the
            // raw message so the card can be checked against the thread it was issued for.
            if (cardKind == "comfort_coupon_award" || cardKind == "comfort_coupon_use") {
                val cardId = metadata.optString("cardId").trim().takeIf { it.isNotEmpty() } ?: return null
                val couponId = metadata.optString("couponId").trim().takeIf { it.isNotEmpty() } ?: return null
                val threadId = metadata.optString("threadId").trim().takeIf { it.isNotEmpty() } ?: return null
                // The card is only shown inside the thread it was issued for.
                val keyMessageJson = rawMessageJson ?: return null
                val messageThreadId = keyMessageJson.optString("threadId").trim()
                // A message whose own threadId is missing or differs from the coupon's threadId
                // gets no card.
                if (messageThreadId.isEmpty() || messageThreadId != threadId) {
                    return null
                }
                val visibility = metadata.optString("visibility").trim()
                // Awards must be shared with the relationship and uses must be private to the
                // actor; any other visibility drops the card.
                val expectedVisibility = if (cardKind == "comfort_coupon_award") {
                    "relationship_shared"
                } else {
                    "actor_private"
                }
                if (visibility != expectedVisibility) {
                    return null
                }
                val title = metadata.optString("title").trim().takeIf { it.isNotEmpty() } ?: return null
                val reason = metadata.optString("reason").trim().takeIf { it.isNotEmpty() } ?: return null
                val ownerAccountId = metadata.optString("ownerAccountId").trim().takeIf { it.isNotEmpty() }
                // Use cards are private to their owner.
                if (cardKind == "comfort_coupon_use") {
                    // A use card is shown only to its owner. A missing owner or current account
                    // drops it, so the partner never sees the other person's use card.
                    val normalizedCurrentAccountId = currentAccountId?.trim().orEmpty()
                    if (
                        ownerAccountId == null ||
                        normalizedCurrentAccountId.isEmpty() ||
                        ownerAccountId != normalizedCurrentAccountId
                    ) {
                        return null
                    }
                }
                val scopedSpaceId = keyMessageJson.optString("spaceId")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                val requestedSpaceId = activeSpaceId?.trim()?.takeIf { it.isNotEmpty() }
                // A space mismatch drops the card only when both the message's space and the
                // active space are known.
                if (
                    scopedSpaceId != null &&
                    requestedSpaceId != null &&
                    scopedSpaceId != requestedSpaceId
                ) {
                    return null
                }
                // Award cards get status "issued" and use cards "used"; the message's space wins
                // over the active space.
                return ChatTimelineCard(
                    type = ChatTimelineCardType.COMFORT_COUPON,
                    title = title,
                    body = reason,
                    cardId = cardId,
                    couponId = couponId,
                    couponThreadId = threadId,
                    cardKind = cardKind,
                    visibility = visibility,
                    ownerAccountId = ownerAccountId,
                    spaceId = scopedSpaceId ?: requestedSpaceId,
                    actorAccountId = senderAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    status = if (cardKind == "comfort_coupon_use") "used" else "issued",
                )
            }

            // Event-style coupon metadata without a card kind.
            val eventType = metadata.optString("eventType")
                .trim()
                .lowercase()
                .takeIf { it.isNotEmpty() }
                ?: return null
            // Event-style coupons accept only the issued and used events, compared after
            // lowercasing.
            if (eventType !in setOf("issued", "used")) {
                return null
            }
            // The card body is the reason, or the message body when the reason is blank; with
            // neither there is no card.
            val actionText = metadata.optString("reason")
                .trim()
                .takeIf { it.isNotEmpty() }
                ?: messageBody?.trim()?.takeIf { it.isNotEmpty() }
                ?: return null
            return ChatTimelineCard(
                type = ChatTimelineCardType.COMFORT_COUPON,
                body = actionText,
                cardId = metadata.optString("couponId").trim().takeIf { it.isNotEmpty() },
                status = eventType,
                actorAccountId = senderAccountId?.trim()?.takeIf { it.isNotEmpty() },
                issuerAccountId = metadata.optString("issuerAccountId").trim().takeIf { it.isNotEmpty() },
                recipientAccountId = metadata.optString("recipientAccountId").trim().takeIf { it.isNotEmpty() },
                usedByAccountId = metadata.optString("usedByAccountId").trim().takeIf { it.isNotEmpty() },
            )
        }

        /**
         * Parses a claim response. Non-object entries and events that parseRealtimeEvent rejects
         * are skipped, while the claim token and lease fields are kept for the ack.
         */
        internal fun parseRealtimeClaim(rawJson: String, currentAccountId: String? = null, activeSpaceId: String? = null): ChatRealtimeClaim {
            val root = JSONObject(rawJson)
            val arr = root.optJSONArray("events")
            val events = mutableListOf<ChatRealtimeEvent>()
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val parsed = parseRealtimeEvent(item, currentAccountId, activeSpaceId)
                    if (parsed != null) {
                        events.add(parsed)
                    }
                }
            }
            return ChatRealtimeClaim(
                consumerId = root.optString("consumerId").trim(),
                claimToken = root.optString("claimToken").trim(),
                leaseUntil = root.optString("leaseUntil").trim(),
                claimedAt = root.optString("claimedAt").trim(),
                events = events.toList(),
            )
        }

        /**
         * Parses an ack response into newly acknowledged and already acknowledged ids, dropping
         * blank ids.
         */
        internal fun parseRealtimeAck(rawJson: String): ChatRealtimeAck {
            val root = JSONObject(rawJson)
            return ChatRealtimeAck(
                consumerId = root.optString("consumerId").trim(),
                ackedEventIds = parseStringArray(root.optJSONArray("ackedEventIds")),
                alreadyAckedEventIds = parseStringArray(root.optJSONArray("alreadyAckedEventIds")),
                acknowledgedAt = root.optString("acknowledgedAt").trim(),
            )
        }

        /**
         * A missing messageId falls back to the requested one, and a missing synced flag means not
         * synced.
         */
        internal fun parseMessageReadSyncResult(rawJson: String, expectedMessageId: String): ChatMessageReadSyncResult {
            val root = JSONObject(rawJson)
            return ChatMessageReadSyncResult(
                messageId = root.optString("messageId").trim().ifEmpty { expectedMessageId.trim() },
                synced = root.optBoolean("synced", false),
                syncedAt = root.optString("syncedAt").trim(),
            )
        }

        /**
         * Parses one realtime event into a ChatRealtimeEvent, reusing the message parsers for
         * media, sender, call summary and card. Events lacking an id, topic, aggregate id or
         * thread id are rejected.
         */
        internal fun parseRealtimeEvent(
            rawJson: JSONObject,
            currentAccountId: String?,
            activeSpaceId: String?,
        ): ChatRealtimeEvent? {
            // eventId falls back to id, and aggregateId falls back to the payload's messageId.
            val eventId = rawJson.optString("eventId").trim().ifEmpty { rawJson.optString("id").trim() }
            val topic = rawJson.optString("topic").trim()
            val payload = rawJson.optJSONObject("payload") ?: JSONObject()
            val aggregateId = rawJson.optString("aggregateId").trim().ifEmpty { payload.optString("messageId").trim() }
            // A pointer is parsed only for animation-ready events; a parse failure leaves it null
            // instead of failing the event.
            val animationPointer = if (topic == "decision_wheel.animation_ready") {
                runCatching { parseDecisionWheelAnimationPointer(payload.toString()) }.getOrNull()
            } else {
                null
            }
            val kind = payload.optString("kind").trim()
            val mediaRef = parseMediaRef(payload.optJSONObject("media"), kind)
            val metadataJson = payload.optJSONObject("metadata")
            val semanticsJson = payload.optJSONObject("messageSemantics")
            var senderAccountId = resolveChatSenderAccountId(payload)
            val senderType = resolveChatSenderType(payload)
            val callSummary = parseCallSummary(metadataJson)
            val timelineCard = parseTimelineCard(
                kind = kind,
                rawMetadataJson = metadataJson,
                messageBody = payload.optString("preview"),
                senderAccountId = senderAccountId,
                rawMessageJson = payload,
                currentAccountId = currentAccountId,
                activeSpaceId = activeSpaceId,
            )
            // As in parseServerMessageItem, a decision-wheel card's actor stands in for a missing
            // sender.
            if (senderAccountId == null && timelineCard != null && timelineCard.type == ChatTimelineCardType.DECISION_WHEEL) {
                senderAccountId = timelineCard.actorAccountId?.trim()?.takeIf { it.isNotEmpty() }
            }
            val interactionType = resolvePairChatInteractionType(
                kind,
                payload.optString("preview"),
                interactionKindHint(metadataJson),
                interactionResponseKindHint(semanticsJson),
            )
            val threadId = payload.optString("threadId").trim()
            if (eventId.isEmpty() || topic.isEmpty() || aggregateId.isEmpty() || threadId.isEmpty()) {
                return null
            }
            val readState = payload.optJSONObject("readState")
            // messageId falls back to the aggregate id, and a missing preview is replaced by the
            // decision-wheel preview text when the card is a wheel. The text is kept untrimmed.
            return ChatRealtimeEvent(
                eventId = eventId,
                topic = topic,
                aggregateId = aggregateId,
                threadId = threadId,
                messageId = payload.optString("messageId").trim().ifEmpty { null } ?: aggregateId,
                clientMessageId = payload.optString("clientMessageId").trim().ifEmpty { null },
                senderAccountId = senderAccountId,
                senderType = senderType,
                text = payload.optString("text").ifEmpty { null },
                preview = payload.optString("preview").trim().ifEmpty { null } ?: decisionWheelPreview(timelineCard),
                kind = kind.ifEmpty { null },
                createdAt = payload.optString("createdAt").trim().ifEmpty { null },
                mediaKey = mediaRef?.mediaKey,
                mediaMimeType = mediaRef?.mimeType,
                mediaSignedUrl = mediaRef?.signedUrl,
                durationMs = mediaRef?.durationMs,
                mediaSource = mediaRef?.source,
                recalledAt = payload.optString("recalledAt").trim().ifEmpty { null },
                recalledByAccountId = payload.optString("recalledByAccountId").trim().ifEmpty { null },
                readState = readState?.optString("status")?.trim()?.ifEmpty { null },
                readAt = readState?.optString("readAt")?.trim()?.ifEmpty { null },
                receipts = parseReadReceipts(payload.optJSONArray("receipts")),
                interactionType = interactionType,
                interactionSource = interactionSourceHint(metadataJson),
                callSummary = callSummary,
                timelineCard = timelineCard,
                decisionWheelAnimationPointer = animationPointer,
                originalAppendSequence = payload.optLongOrNull("originalAppendSequence"),
                lastActivityAt = payload.optString("lastActivityAt").trim().ifEmpty { null },
                lastActivityActorAccountId = payload.optString("lastActivityActorAccountId").trim().ifEmpty { null },
                activitySequence = payload.optLongOrNull("activitySequence"),
                stateVersion = payload.optLongOrNull("stateVersion"),
            )
        }

        /**
         * Only receipts with an endpoint id, a status and a handled time are kept; others are
         * skipped silently.
         */
        private fun parseReadReceipts(receiptsJson: JSONArray?): List<ChatReadReceipt> {
            val receipts = mutableListOf<ChatReadReceipt>()
            if (receiptsJson != null) {
                for (i in 0 until receiptsJson.length()) {
                    val item = receiptsJson.optJSONObject(i) ?: continue
                    val endpointId = item.optString("endpointId").trim()
                    val status = item.optString("status").trim()
                    val handledAt = item.optString("handledAt").trim()
                    if (endpointId.isNotEmpty() && status.isNotEmpty() && handledAt.isNotEmpty()) {
                        receipts.add(
                            ChatReadReceipt(
                                endpointId = endpointId,
                                status = status,
                                handledAt = handledAt,
                            ),
                        )
                    }
                }
            }
            return receipts
        }

        /**
         * Returns the first non-blank of the three candidates, trimmed.
         */
        internal fun resolveChatSenderAccountId(
            senderAccountId: String?,
            nestedSenderAccountId: String?,
            callSummaryInitiatorAccountId: String?,
        ): String? {
            return senderAccountId?.trim()?.takeIf { it.isNotEmpty() }
                ?: nestedSenderAccountId?.trim()?.takeIf { it.isNotEmpty() }
                ?: callSummaryInitiatorAccountId?.trim()?.takeIf { it.isNotEmpty() }
        }

        /**
         * Reads the three sender sources from a message or payload object, parsing the metadata's
         * call summary just for its initiator.
         */
        internal fun resolveChatSenderAccountId(rawJson: JSONObject): String? {
            val callSummary = rawJson.optJSONObject("metadata")?.let { parseCallSummary(it) }
            return resolveChatSenderAccountId(
                senderAccountId = rawJson.optString("senderAccountId"),
                nestedSenderAccountId = rawJson.optJSONObject("sender")?.optString("accountId"),
                callSummaryInitiatorAccountId = callSummary?.initiatorAccountId,
            )
        }

        /**
         * The nested sender.type wins over a top-level senderType; both are lowercased, and blank
         * gives null.
         */
        internal fun resolveChatSenderType(rawJson: JSONObject): String? {
            return rawJson.optJSONObject("sender")?.optString("type")?.trim()?.lowercase()?.takeIf {
                it.isNotEmpty()
            } ?: rawJson.optString("senderType").trim().lowercase().ifEmpty { null }
        }

        /**
         * Parses a media block, returning null when the block is missing or yields no usable field
         * at all.
         */
        internal fun parseMediaRef(mediaJson: JSONObject?, messageKind: String): ChatParsedMediaRef? {
            if (mediaJson == null) {
                return null
            }
            val mediaRef = ChatParsedMediaRef(
                mediaKey = mediaJson.optString("mediaKey").trim().ifEmpty { null },
                mimeType = mediaJson.optString("mimeType").trim().ifEmpty { null },
                signedUrl = selectBestMediaSignedUrl(mediaJson, messageKind),
                durationMs = mediaJson.optInt("durationMs", -1).takeIf { it >= 0 },
                source = mediaJson.optString("source").trim().ifEmpty { null },
            )
            return mediaRef.takeIf {
                it.mediaKey != null ||
                    it.mimeType != null ||
                    it.signedUrl != null ||
                    it.durationMs != null ||
                    it.source != null
            }
        }

        /**
         * Collects signed URLs by variant kind, keeping the first URL seen for each kind and
         * skipping variants without a kind or URL.
         */
        internal fun selectBestMediaSignedUrl(mediaJson: JSONObject, messageKind: String): String? {
            val directSignedUrl = mediaJson.optString("signedUrl").trim().ifEmpty { null }
            val variants = mediaJson.optJSONArray("variants")
            val byKind = linkedMapOf<String, String>()
            if (variants != null) {
                for (index in 0 until variants.length()) {
                    val item = variants.optJSONObject(index) ?: continue
                    val kind = item.optString("kind").trim().lowercase()
                    val url = item.optString("signedUrl").trim().ifEmpty { null } ?: continue
                    if (kind.isNotEmpty()) {
                        byKind.putIfAbsent(kind, url)
                    }
                }
            }
            return selectBestMediaSignedUrl(messageKind, directSignedUrl, byKind)
        }

        /**
         * A direct signed URL always wins. Otherwise images prefer original then thumbnail, videos
         * original then playback_mp4, and other kinds original. Example: a video with only
         * thumbnail and playback_mp4 variants gets the playback_mp4 URL.
         */
        internal fun selectBestMediaSignedUrl(
            messageKind: String,
            directSignedUrl: String?,
            variantSignedUrlsByKind: Map<String, String>,
        ): String? {
            directSignedUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
            if (variantSignedUrlsByKind.isEmpty()) {
                return null
            }
            val preferredKinds = when (messageKind.trim().lowercase()) {
                "image" -> listOf("original", "thumbnail")
                "video" -> listOf("original", "playback_mp4")
                else -> listOf("original")
            }
            for (kind in preferredKinds) {
                variantSignedUrlsByKind[kind]?.let { return it }
            }
            // Image, video and voice-note messages never fall back to an arbitrary variant; other
            // kinds take the first variant collected.
            if (messageKind.trim().lowercase() !in setOf("image", "video", "voice-note")) {
                return variantSignedUrlsByKind.values.firstOrNull()
            }
            return null
        }

        /**
         * Trims every value and returns the first that is not empty, or null.
         */
        private fun firstNonBlank(vararg values: String?): String? {
            return values.firstNotNullOfOrNull { value ->
                value?.trim()?.takeIf { it.isNotEmpty() }
            }
        }

        /**
         * Action values accepted on invitation pointer cards.
         */
        private fun pelvaniaContractInvitationPointerActions() = setOf(
            "wait_for_invitee",
            "accept_or_reject",
            "view_task",
            "draw",
            "wait_for_initiator",
            "view_card_pack",
            "none",
        )

        /**
         * Action values accepted on termination-request pointer cards.
         */
        private fun pelvaniaContractTerminationPointerActions() = setOf(
            "wait_for_partner",
            "confirm_or_cancel",
            "none",
        )

        /**
         * Returns the first value that is neither null, NaN nor infinite.
         */
        private fun firstFiniteDouble(vararg values: Double?): Double? {
            return values.firstOrNull { value ->
                value != null && !value.isNaN() && !value.isInfinite()
            }
        }

        /**
         * Returns the first value inside the inclusive range, or null.
         */
        private fun firstIntInRange(values: Array<Int?>, minimum: Int, maximum: Int): Int? {
            return values.firstOrNull { value ->
                value != null && value in minimum..maximum
            }
        }

        /**
         * Missing, null, non-numeric, NaN and infinite values all become null.
         */
        private fun JSONObject.optFiniteDouble(key: String): Double? {
            if (!has(key) || isNull(key)) return null
            val value = optDouble(key, Double.NaN)
            return value.takeIf { !it.isNaN() && !it.isInfinite() }
        }

        /**
         * Accepts numbers and numeric strings. Example: 3.9 becomes 3, " 7 " becomes 7, and "x" or
         * a JSON null becomes null.
         */
        private fun JSONObject.optIntOrNull(key: String): Int? {
            if (!has(key) || isNull(key)) return null
            return when (val value = opt(key)) {
                is Number -> value.toInt()
                is String -> value.trim().toIntOrNull()
                else -> null
            }
        }

        /**
         * Same rules as optIntOrNull, widened to Long.
         */
        private fun JSONObject.optLongOrNull(key: String): Long? {
            if (!has(key) || isNull(key)) return null
            return when (val value = opt(key)) {
                is Number -> value.toLong()
                is String -> value.trim().toLongOrNull()
                else -> null
            }
        }

        /**
         * Card type keys that may be built without metadata; see parseTimelineCard.
         */
        private fun decisionWheelCardTypeKeys(): Set<String> =
            setOf("decision-wheel-card")

        /**
         * Gives a fixed preview text for wheel cards only, used when a realtime event has no
         * preview of its own.
         */
        private fun decisionWheelPreview(card: ChatTimelineCard?): String? {
            if (card?.type != ChatTimelineCardType.DECISION_WHEEL) return null
            return "转了一次双人转盘"
        }

    /**
     * Upload response codes that uploadMediaBytes marks retryable: timeout, too early, too many
     * requests and the server or gateway errors.
     */
    private val RETRYABLE_MEDIA_UPLOAD_STATUS_CODES = setOf(
      408,
      425,
      429,
      500,
      502,
      503,
      504,
    )

    /**
     * Each entry is read as a trimmed string, and empty results are skipped.
     */
    private fun parseStringArray(valuesJson: JSONArray?): List<String> {
      if (valuesJson == null) {
        return emptyList()
      }
      return buildList {
        for (index in 0 until valuesJson.length()) {
          valuesJson.optString(index).trim().takeIf { it.isNotEmpty() }?.let(::add)
        }
      }
    }

    /**
     * Header names are kept exactly as sent, in order; blank values are dropped.
     */
    private fun parseRequiredHeaders(headersJson: JSONObject?): Map<String, String> {
      if (headersJson == null) {
        return emptyMap()
      }
      val keys = headersJson.keys()
      val result = linkedMapOf<String, String>()
      while (keys.hasNext()) {
        val key = keys.next()
        val value = headersJson.optString(key).trim()
        if (value.isNotEmpty()) {
          result[key] = value
        }
      }
      return result
    }

    /**
     * Performs one PUT of the media bytes to the upload URL. Failures become
     * MediaUploadTransportException with a retryable flag that uploadMediaBytesWithRetry reads.
     */
    private fun uploadMediaBytes(
      uploadUrl: String,
      bytes: ByteArray,
      requiredHeaders: Map<String, String>,
      mimeType: String,
      authorityHost: String? = null,
      debugCaPem: ByteArray? = null,
    ) {
      val normalizedUploadUrl = uploadUrl.trim()
      if (normalizedUploadUrl.isEmpty()) {
        throw IllegalArgumentException("uploadUrl is required")
      }
      // URLs recognized by the debug mock backend are skipped without any network call.
      if (com.pelvania.mobile.debug.NativeDebugMockBackend.isDebugUploadUrl(normalizedUploadUrl)) {
        return
      }
      val normalizedMimeType = mimeType.trim()
      if (normalizedMimeType.isEmpty()) {
        throw IllegalArgumentException("mimeType is required")
      }
      val uploadEndpoint = java.net.URL(normalizedUploadUrl)
      val authorityOverride =
        com.pelvania.mobile.auth.buildTlsAuthorityOverride(
          uploadEndpoint,
          authorityHost,
        )
      // The Host override computed here goes to the HTTP client builder; the same rule is applied
      // again while building the request headers.
      val hostHeaderOverride =
        resolveMediaUploadHostHeaderOverride(
          uploadUrl = normalizedUploadUrl,
          requiredHeaders = requiredHeaders,
          authorityOverride = authorityOverride,
        )
      val headers = normalizedMediaUploadHeaders(
        uploadUrl = normalizedUploadUrl,
        requiredHeaders = requiredHeaders,
        mimeType = normalizedMimeType,
        authorityOverride = authorityOverride,
      )
      // The body carries the normalized mime type as its media type.
      val requestBuilder =
        Request.Builder()
          .url(uploadEndpoint)
          .put(bytes.toRequestBody(normalizedMimeType.toMediaType()))
      // Request.Builder.header replaces any earlier value with the same name, so each normalized
      // header appears once.
      headers.forEach { (key, value) -> requestBuilder.header(key, value) }
      val client =
        buildMediaUploadHttpClient(
          uploadEndpoint = uploadEndpoint,
          authorityOverride = authorityOverride,
          debugCaPem = debugCaPem,
          hostHeaderOverride = hostHeaderOverride,
        )
      try {
        // The response is closed by use. Non-success codes become an exception that includes the
        // trimmed error body, for example "Media upload failed with status 503. busy".
        client.newCall(requestBuilder.build()).execute().use { response ->
          if (!response.isSuccessful) {
            val errorBody = runCatching { response.body?.string()?.trim() }.getOrNull()
            val suffix = if (errorBody.isNullOrEmpty()) "" else " $errorBody"
            throw MediaUploadTransportException(
              retryable = response.code in RETRYABLE_MEDIA_UPLOAD_STATUS_CODES,
              message = "Media upload failed with status ${response.code}.$suffix".trim(),
            )
          }
        }
      } catch (error: MediaUploadTransportException) {
        // Already classified transport errors pass through unchanged.
        throw error
      } catch (error: IOException) {
        // Network-level IO failures are always treated as retryable; a blank message gets a
        // generic one.
        throw MediaUploadTransportException(
          retryable = true,
          message = error.message?.trim().orEmpty().ifEmpty { "Media upload request failed." },
          cause = error,
        )
      }
    }

    /**
     * Builds the upload headers. Names and values are trimmed and blank ones dropped, a Host
     * header is kept only when it matches the upload URL, Content-Type defaults to the mime type,
     * and a Host from the override is added when none was kept.
     */
    internal fun normalizedMediaUploadHeaders(
      uploadUrl: String,
      requiredHeaders: Map<String, String>,
      mimeType: String,
      authorityOverride: com.pelvania.mobile.auth.TlsAuthorityOverride? = null,
    ): Map<String, String> {
      val normalized = linkedMapOf<String, String>()
      // The first non-blank Host entry is checked against the upload URL; only a match allows Host
      // entries through.
      val requestedHostHeader =
        requiredHeaders
          .entries
          .firstOrNull { (key, value) ->
            key.trim().equals("host", ignoreCase = true) && value.trim().isNotEmpty()
          }
          ?.value
          ?.trim()
          ?.takeIf { candidate -> shouldForwardMediaUploadHostHeader(uploadUrl, candidate) }
      requiredHeaders.forEach { (key, value) ->
        val normalizedKey = key.trim()
        val normalizedValue = value.trim()
        // Host headers are only kept when they match the upload URL.
        if (normalizedKey.equals("host", ignoreCase = true)) {
          // With no matching Host, every Host-named entry is skipped.
          if (requestedHostHeader == null) {
            return@forEach
          }
        }
        if (normalizedKey.isEmpty() || normalizedValue.isEmpty()) {
          return@forEach
        }
        normalized[normalizedKey] = normalizedValue
      }
      // Content-Type is checked case-insensitively, so a required "content-type" entry is not
      // duplicated.
      if (normalized.keys.none { existing ->
          existing.equals("content-type", ignoreCase = true)
        }) {
        normalized["Content-Type"] = mimeType
      }
      // When no Host was kept, the override rule supplies one, which may be none.
      if (normalized.keys.none { existing -> existing.equals("host", ignoreCase = true) }) {
        resolveMediaUploadHostHeaderOverride(
          uploadUrl = uploadUrl,
          requiredHeaders = requiredHeaders,
          authorityOverride = authorityOverride,
        )?.let { normalized["Host"] = it }
      }
      return normalized
    }

    /**
     * An explicit Host header decides on its own: it is used only if it matches the upload URL,
     * and a mismatch returns null even when an authority override exists. Without an explicit
     * Host, the override's host value is used.
     */
    internal fun resolveMediaUploadHostHeaderOverride(
      uploadUrl: String,
      requiredHeaders: Map<String, String>,
      authorityOverride: com.pelvania.mobile.auth.TlsAuthorityOverride? = null,
    ): String? {
      val explicitHostHeader =
        requiredHeaders
          .entries
          .firstOrNull { (key, value) ->
            key.trim().equals("host", ignoreCase = true) && value.trim().isNotEmpty()
          }
          ?.value
          ?.trim()
      if (explicitHostHeader != null) {
        return explicitHostHeader.takeIf { candidate ->
          shouldForwardMediaUploadHostHeader(uploadUrl, candidate)
        }
      }
      return authorityOverride?.hostHeaderValue?.trim()?.takeIf { it.isNotEmpty() }
    }

    // True when the header names the same host and port as the upload URL.
    internal fun shouldForwardMediaUploadHostHeader(
      uploadUrl: String,
      hostHeader: String,
    ): Boolean {
      // An unparsable upload URL never accepts a Host header.
      val uploadEndpoint = runCatching { java.net.URL(uploadUrl.trim()) }.getOrNull() ?: return false
      val uploadHost = uploadEndpoint.host.trim().lowercase(Locale.ROOT)
      // A missing port falls back to the scheme's default port.
      val explicitUploadPort = if (uploadEndpoint.port >= 0) uploadEndpoint.port else uploadEndpoint.defaultPort
      val fallbackPort =
        when (uploadEndpoint.protocol.lowercase(Locale.ROOT)) {
          "https" -> 443
          "http" -> 80
          else -> explicitUploadPort
        }
      val uploadAuthority =
        when {
          uploadHost.isEmpty() -> return false
          // The upload authority includes the port only when it is not the scheme's usual one.
          // Example: https on port 443 gives just the host, https on 8443 gives host:8443.
          explicitUploadPort > 0 && explicitUploadPort != fallbackPort -> "$uploadHost:$explicitUploadPort"
          else -> uploadHost
        }

      val normalizedHostHeader = hostHeader.trim().lowercase(Locale.ROOT)
      if (normalizedHostHeader.isEmpty()) {
        return false
      }

      // Anything after a slash, question mark or hash in the header value is ignored.
      val sanitizedHost =
        normalizedHostHeader
          .substringBefore('/')
          .substringBefore('?')
          .substringBefore('#')
      val headerHostname = sanitizedHost.substringBefore(':').trim()
      val headerPort = sanitizedHost.substringAfter(':', "").trim().toIntOrNull()
      val normalizedHeaderAuthority =
        when {
          headerHostname.isEmpty() -> ""
          headerPort != null -> "$headerHostname:$headerPort"
          // A header without a port inherits the upload URL's non-default port. Example: upload on
          // host h port 8443 with header "H" compares "h:8443" to "h:8443" and matches, while
          // header "h:443" against a port-443 URL compares "h:443" to "h" and fails.
          explicitUploadPort > 0 && explicitUploadPort != fallbackPort -> "$headerHostname:$explicitUploadPort"
          else -> headerHostname
        }
      if (normalizedHeaderAuthority.isEmpty()) {
        return false
      }
      return normalizedHeaderAuthority == uploadAuthority
    }

    /**
     * Builds the upload client through the shared TLS helper with the authority override, the
     * debug CA and the Host override, passing the timeout values 30 s, 180 s, 180 s and 240 s in
     * that order. It then limits the client to HTTP/1.1.
     */
    @Suppress("DEPRECATION")

    private fun buildMediaUploadHttpClient(
      uploadEndpoint: java.net.URL,
      authorityOverride: com.pelvania.mobile.auth.TlsAuthorityOverride?,
      debugCaPem: ByteArray?,
      hostHeaderOverride: String?,
    ): OkHttpClient =
      com.pelvania.mobile.auth
        .buildTlsCompatOkHttpClient(
          uploadEndpoint,
          authorityOverride,
          debugCaPem,
          true,
          hostHeaderOverride,
          30_000L,
          180_000L,
          180_000L,
          240_000L,
        ).newBuilder()
          .protocols(listOf(Protocol.HTTP_1_1))
          .build()

    /**
     * Transport exceptions carry their own retry flag, other IO failures are retryable, and
     * anything else is not.
     */
    private fun isRetryableMediaUploadError(error: Throwable): Boolean =
      when (error) {
        is MediaUploadTransportException -> error.retryable
        is IOException -> true
        else -> false
      }

    /**
     * Example: endpoint id " e1 " gives consumer id "mobile-app:e1".
     */
    internal fun realtimeConsumerId(endpointId: String): String = "mobile-app:${endpointId.trim()}"

    /**
     * Accepts plain string entries as account ids, or objects whose account id, display name and
     * avatar each take the first non-blank of several field names. Objects with none of the three
     * are skipped.
     */
    private fun parseDecisionWheelParticipants(
      valuesJson: JSONArray?,
    ): List<ChatDecisionWheelParticipant> {
      if (valuesJson == null) {
        return emptyList()
      }

      return buildList {
        for (index in 0 until valuesJson.length()) {
          val rawValue = valuesJson.optJSONObject(index)
          if (rawValue == null) {
            valuesJson.optString(index).trim().takeIf { it.isNotEmpty() }?.let { legacyId ->
              add(
                ChatDecisionWheelParticipant(
                  accountId = legacyId,
                ),
              )
            }
            continue
          }

          val accountId =
            firstNonBlank(
              rawValue.optString("accountId"),
              rawValue.optString("value"),
              rawValue.optString("userId"),
            )
          val displayName =
            firstNonBlank(
              rawValue.optString("displayName"),
              rawValue.optString("name"),
              rawValue.optString("label"),
            )
          val avatarUrl = firstNonBlank(rawValue.optString("avatarUrl"), rawValue.optString("avatar"))

          if (accountId == null && displayName == null && avatarUrl == null) {
            continue
          }

          add(
            ChatDecisionWheelParticipant(
              accountId = accountId,
              displayName = displayName,
              avatarUrl = avatarUrl,
            ),
          )
        }
      }
    }

    /**
     * Fallback body labels by kind; unknown kinds get an empty body.
     */
    private fun defaultBodyForKind(kind: String) =
      when (kind) {
        "image" -> "Image"
        "voice-note" -> "Voice message"
        "video" -> "Video"
        "artifact-share" -> "Shared item"
        "system-card" -> "System message"
        "paired-interaction-result" -> "Interaction result"
        "timer-message" -> "Timer update"
        "timer-reminder-event" -> "Timer reminder"
        "coupon-message" -> "哄哄券"
        "ai-message" -> "AI message"
        "emotion-ping" -> "Emotion ping"
        "goodnight-letter" -> "Goodnight letter"
        else -> ""
      }

    private fun recalledBodyLabel() = "Message recalled"

    /**
     * A missing read state counts as unread.
     */
    private fun parseReadState(rawJson: JSONObject) =
      rawJson.optJSONObject("readState")?.optString("status")?.trim().orEmpty().ifEmpty { "unread" }

    private fun parseReadAt(rawJson: JSONObject) =
      rawJson.optJSONObject("readState")?.optString("readAt")?.trim().orEmpty().ifEmpty { null }
    }

    // Hidden keys belong to the thread the mirror holds; for any other thread there are none.
    private fun readHiddenMessageKeys(threadId: String): Set<String> {
        val mirror = mirrorReader()
        if (mirror.threadId != threadId) {
            return emptySet()
        }
        return mirror.hiddenMessageKeys
            .mapNotNull { it.trim().takeIf(String::isNotEmpty) }
            .toSet()
    }

    // Items without a stable key are never hidden. Because the key prefers the client message id,
    // hiding by a server id does not hide an item that carries a client id.
    private fun applyHiddenMessageFilter(
        items: List<ChatMessageItem>,
        hiddenMessageKeys: Set<String>
    ): List<ChatMessageItem> {
        if (hiddenMessageKeys.isEmpty()) {
            return items
        }
        return items.filterNot { item ->
            val stableKey = chatMessageStableKey(item) ?: return@filterNot false
            hiddenMessageKeys.contains(stableKey)
        }
    }

    // Builds a message item from a created-message event. Animation events and events without a
    // thread or message id give null. Missing fields fall back to defaults: body from text, then
    // preview, then the kind label; createdAt from the local clock; read state unread.
    internal fun realtimeEventToMessageItem(event: ChatRealtimeEvent): ChatMessageItem? {
        if (event.topic == "decision_wheel.animation_ready") {
            return null
        }
        val threadId = event.threadId.trim()
        val messageId = realtimeMessageId(event).orEmpty()
        if (threadId.isEmpty() || messageId.isEmpty()) {
            return null
        }
        val kind = event.kind?.trim().orEmpty().ifEmpty { "text" }
        return ChatMessageItem(
            threadId = threadId,
            messageId = messageId,
            clientMessageId = event.clientMessageId?.trim()?.takeIf(String::isNotEmpty),
            senderAccountId = event.senderAccountId?.trim()?.takeIf(String::isNotEmpty),
            senderType = event.senderType?.trim()?.lowercase(Locale.ROOT)?.takeIf(String::isNotEmpty),
            body = event.text?.ifEmpty { null }
                ?: event.preview?.trim()?.takeIf(String::isNotEmpty)
                ?: defaultBodyForKind(kind),
            createdAt = event.createdAt?.trim()?.takeIf(String::isNotEmpty) ?: messageTimestampFactory(),
            kind = kind,
            status = "active",
            sendState = "sent",
            readState = event.readState?.trim()?.takeIf(String::isNotEmpty) ?: "unread",
            readAt = event.readAt?.trim()?.takeIf(String::isNotEmpty),
            mediaKey = event.mediaKey?.trim()?.takeIf(String::isNotEmpty),
            mediaMimeType = event.mediaMimeType?.trim()?.takeIf(String::isNotEmpty),
            mediaSignedUrl = event.mediaSignedUrl?.trim()?.takeIf(String::isNotEmpty),
            durationMs = event.durationMs?.takeIf { it >= 0 },
            mediaSource = event.mediaSource?.trim()?.takeIf(String::isNotEmpty),
            interactionType = event.interactionType
                ?: resolvePairChatInteractionType(messageKind = kind, messageBody = event.preview),
            interactionSource = event.interactionSource?.trim()?.takeIf(String::isNotEmpty),
            callSummary = event.callSummary?.let(::normalizeCallSummary),
            timelineCard = event.timelineCard?.let(::normalizeTimelineCard),
            originalAppendSequence = event.originalAppendSequence,
            lastActivityAt = event.lastActivityAt,
            lastActivityActorAccountId = event.lastActivityActorAccountId,
            activitySequence = event.activitySequence,
            stateVersion = event.stateVersion
        )
    }

    // The payload's messageId wins over the aggregate id.
    private fun realtimeMessageId(event: ChatRealtimeEvent): String? {
        return event.messageId?.trim()?.takeIf(String::isNotEmpty)
            ?: event.aggregateId.trim().takeIf(String::isNotEmpty)
    }

    // True only for created-message events of the listed kinds, compared after lowercasing; events
    // without a kind never trigger a reload.
    private fun shouldHydrateThreadFromRealtime(event: ChatRealtimeEvent): Boolean {
        if (event.topic != "message.created") {
            return false
        }
        val normalizedKind = event.kind?.trim()?.lowercase(Locale.ROOT) ?: return false
        return normalizedKind in setOf(
            "coupon-message",
            "voice-note",
            "paired-interaction-result",
            "emotion-ping",
            "ai-message",
            "decision-wheel-card",
            "text",
            "image",
            "video"
        )
    }

    // Drops items from other threads and items without ids, and adopts blank thread ids.
    private fun normalizeCurrentItems(
        expectedThreadId: String,
        currentItems: List<ChatMessageItem>
    ): List<ChatMessageItem> {
        return currentItems.mapNotNull { item ->
            normalizeMessageItem(expectedThreadId = expectedThreadId, item = item, allowBlankThreadId = true)
        }
    }

    // Accepts only image, video and voice-note drafts with a mime type and bytes. It lowercases
    // the kind, trims strings, drops a negative duration and keeps the same byte array.
    private fun normalizeOutgoingMediaDraft(
        draft: ChatOutgoingMediaDraft
    ): ChatOutgoingMediaDraft {
        val kind = draft.kind.trim().lowercase(Locale.ROOT)
        require(isRetryableOutgoingMediaKind(kind)) {
            "Only image, video, or voice-note media messages are supported."
        }
        val mimeType = draft.mimeType.trim()
        require(mimeType.isNotEmpty()) { "Attachment mime type is required." }
        require(draft.bytes.isNotEmpty()) { "Attachment bytes are required." }
        return ChatOutgoingMediaDraft(
            kind = kind,
            mimeType = mimeType,
            bytes = draft.bytes,
            fileName = draft.fileName?.trim()?.takeIf(String::isNotEmpty),
            durationMs = draft.durationMs?.takeIf { it >= 0 },
            source = draft.source?.trim()?.takeIf(String::isNotEmpty)
        )
    }

    // Re-encodes large photos as JPEG after sampling them down by a power of two. The original
    // draft is kept whenever decoding fails, memory runs out, or the result is not smaller.
    internal fun optimizeOutgoingMediaDraft(
        draft: ChatOutgoingMediaDraft
    ): ChatOutgoingMediaDraft {
        if (!shouldOptimizeOutgoingImageDraftForUpload(draft)) {
            return draft
        }
        return try {
            val bounds = BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
            // The first decode reads only the dimensions, without allocating pixels.
            BitmapFactory.decodeByteArray(draft.bytes, 0, draft.bytes.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                draft
            } else {
                val bitmap = BitmapFactory.Options().apply {
                    // Example: a 4000x3000 image gets sample size 4 and decodes at 1000x750.
                    inSampleSize = sampledBitmapScale(
                        width = bounds.outWidth,
                        height = bounds.outHeight,
                        maxDimensionPx = CHAT_OUTGOING_IMAGE_MAX_DIMENSION_PX
                    )
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }.let { decodeOptions ->
                    BitmapFactory.decodeByteArray(draft.bytes, 0, draft.bytes.size, decodeOptions)
                } ?: return draft
                val output = ByteArrayOutputStream()
                try {
                    val compressed = bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        CHAT_OUTGOING_IMAGE_JPEG_QUALITY,
                        output
                    )
                    // A failed compress keeps the original bytes.
                    if (!compressed) return draft
                    val optimizedBytes = output.toByteArray()
                    // Keep the original when re-encoding does not make it smaller.
                    if (optimizedBytes.isEmpty() || optimizedBytes.size >= draft.bytes.size) {
                        draft
                    } else {
                        // The optimized draft switches to image/jpeg and renames the file to a
                        // .jpg extension.
                        draft.copy(
                            mimeType = "image/jpeg",
                            bytes = optimizedBytes,
                            fileName = normalizedCompressedImageFileName(draft.fileName)
                        )
                    }
                } finally {
                    // The bitmap is recycled and the stream closed on every path, including early
                    // returns.
                    bitmap.recycle()
                    runCatching { output.close() }
                }
            }
        } catch (error: OutOfMemoryError) {
            draft
        } catch (error: Exception) {
            draft
        }
    }

    // Replaces the extension with .jpg. Example: "IMG.PNG" becomes "IMG.jpg", "photo" becomes
    // "photo.jpg", ".png" becomes "photo.jpg", and a blank name stays null.
    private fun normalizedCompressedImageFileName(fileName: String?): String? {
        val normalized = fileName?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val stem = normalized.substringBeforeLast('.', normalized).trim()
        return if (stem.isEmpty()) {
            "photo.jpg"
        } else {
            "$stem.jpg"
        }
    }

    // Doubles the sample size until both halved sides fit the limit; the result is always a power
    // of two, at least 1.
    private fun sampledBitmapScale(
        width: Int,
        height: Int,
        maxDimensionPx: Int
    ): Int {
        var inSampleSize = 1
        var sampledWidth = width
        var sampledHeight = height
        while (sampledWidth > maxDimensionPx || sampledHeight > maxDimensionPx) {
            inSampleSize *= 2
            sampledWidth /= 2
            sampledHeight /= 2
        }
        return inSampleSize.coerceAtLeast(1)
    }

    // The placeholder's message id is "pending-" plus the client id, its sender is the current
    // account, and its body is the file name or the kind's default label.
    private fun buildPendingMediaItem(
        threadId: String,
        clientMessageId: String,
        kind: String,
        mimeType: String,
        localAttachmentPath: String,
        fileName: String?,
        durationMs: Int?,
        source: String?
    ): ChatMessageItem {
        val normalizedKind = kind.trim().lowercase(Locale.ROOT)
        return ChatMessageItem(
            threadId = threadId,
            messageId = "pending-$clientMessageId",
            clientMessageId = clientMessageId,
            senderAccountId = currentAccountId(),
            body = fileName?.trim()?.takeIf(String::isNotEmpty) ?: defaultBodyForKind(normalizedKind),
            createdAt = messageTimestampFactory(),
            kind = normalizedKind,
            status = "active",
            sendState = "pending",
            mediaMimeType = mimeType.trim(),
            localAttachmentPath = localAttachmentPath.trim(),
            fileName = fileName?.trim()?.takeIf(String::isNotEmpty),
            durationMs = durationMs,
            mediaSource = source?.trim()?.takeIf(String::isNotEmpty)
        )
    }

    // Resolves the default thread of the active relationship space, or null when no space is
    // active or the server returns a blank id.
    private suspend fun resolveMirroredSpaceThreadId(
        session: NativeAuthSessionSnapshot
    ): String? {
        val spaceId = readActiveRelationshipSpaceId() ?: return null
        return resolveDefaultThreadCall(session, spaceId).threadId.trim().takeIf { it.isNotEmpty() }
    }

    // Blank space ids read as no active space.
    private fun readActiveRelationshipSpaceId(): String? {
        return activeSpaceIdReader()?.trim()?.takeIf { it.isNotEmpty() }
    }

    // Fails with the same message that the session wrapper uses for the chat screens.
    private fun requireSession(): NativeAuthSessionSnapshot {
        return currentSessionReader() ?: error("请先登录后再查看聊天记录。")
    }

    // The current account id from the session, trimmed, or null when signed out or blank.
    fun currentAccountId(): String? {
        return currentSessionReader()?.accountId?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun currentEndpointId(): String? {
        return currentSessionReader()?.endpointId?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun currentRelationshipSpaceId(): String? {
        return readActiveRelationshipSpaceId()
    }

    // Generates a fresh client message id through the injected factory; a blank result is an
    // error.
    fun newMessageAttemptId(): String {
        return clientMessageIdFactory().trim().takeIf { it.isNotEmpty() }
            ?: error("Client message id is required.")
    }

    // Every public entry point passes thread ids through here, so a blank id fails early with
    // IllegalArgumentException.
    private fun normalizeThreadId(threadId: String): String {
        val normalized = threadId.trim()
        require(normalized.isNotEmpty()) { "Thread id is required." }
        return normalized
    }

    // Canonicalizes an item for this thread, or rejects it. A blank message id, or a thread id
    // that differs (or is blank while not allowed), gives null; otherwise strings are trimmed,
    // blanks become null, and missing kind, status, send state and read state default to text,
    // active, sent and unread.
    internal fun normalizeMessageItem(
        expectedThreadId: String,
        item: ChatMessageItem,
        allowBlankThreadId: Boolean,
    ): ChatMessageItem? {
        val messageId = item.messageId.trim()
        if (messageId.isEmpty()) {
            return null
        }
        // The return inside ifEmpty exits normalizeMessageItem itself, rejecting a blank thread id
        // when adoption is not allowed.
        val normalizedThreadId = item.threadId.trim()
            .ifEmpty {
                if (!allowBlankThreadId) {
                    return null
                }
                expectedThreadId
            }
        if (normalizedThreadId != expectedThreadId) {
            return null
        }
        // Aliases are trimmed and exclude the canonical ids, so matching by id or alias never
        // reports the canonical value twice.
        return item.copy(
            threadId = normalizedThreadId,
            messageId = messageId,
            clientMessageId = item.clientMessageId?.trim()?.takeIf { it.isNotEmpty() },
            senderAccountId = item.senderAccountId?.trim()?.takeIf { it.isNotEmpty() },
            senderType = item.senderType?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
            createdAt = item.createdAt?.trim()?.takeIf { it.isNotEmpty() },
            kind = item.kind.trim().ifEmpty { "text" },
            status = item.status.trim().ifEmpty { "active" },
            sendState = item.sendState.trim().ifEmpty { "sent" },
            readState = item.readState.trim().ifEmpty { "unread" },
            readAt = item.readAt?.trim()?.takeIf { it.isNotEmpty() },
            recalledAt = item.recalledAt?.trim()?.takeIf { it.isNotEmpty() },
            recalledByAccountId = item.recalledByAccountId?.trim()?.takeIf { it.isNotEmpty() },
            quote = item.quote?.let(::normalizeMessageQuote),
            mediaKey = item.mediaKey?.trim()?.takeIf { it.isNotEmpty() },
            mediaMimeType = item.mediaMimeType?.trim()?.takeIf { it.isNotEmpty() },
            mediaSignedUrl = item.mediaSignedUrl?.trim()?.takeIf { it.isNotEmpty() },
            localAttachmentPath = item.localAttachmentPath?.trim()?.takeIf { it.isNotEmpty() },
            fileName = item.fileName?.trim()?.takeIf { it.isNotEmpty() },
            durationMs = item.durationMs?.takeIf { it >= 0 },
            mediaSource = item.mediaSource?.trim()?.takeIf { it.isNotEmpty() },
            interactionType = item.interactionType,
            interactionSource = item.interactionSource?.trim()?.takeIf { it.isNotEmpty() },
            callSummary = item.callSummary?.let(::normalizeCallSummary),
            timelineCard = item.timelineCard?.let(::normalizeTimelineCard),
            originalAppendSequence = item.originalAppendSequence,
            lastActivityAt = item.lastActivityAt,
            lastActivityActorAccountId = item.lastActivityActorAccountId,
            activitySequence = item.activitySequence,
            stateVersion = item.stateVersion,
            messageIdAliases = item.messageIdAliases
                .mapNotNull { value -> value.trim().takeIf(String::isNotEmpty) }
                .filterNot { value -> value == messageId }
                .toSet(),
            clientMessageIdAliases = item.clientMessageIdAliases
                .mapNotNull { value -> value.trim().takeIf(String::isNotEmpty) }
                .filterNot { value -> value == item.clientMessageId?.trim() }
                .toSet(),
        )
    }

    // Reads one mirror entry written by serializeMessageItem. Quote, call summary and timeline
    // card are nested JSON stored as strings and parsed separately; any failure, including a
    // missing messageId, yields null.
    private fun parseMessageItem(rawJson: String, fallbackThreadId: String): ChatMessageItem? {
        return try {
            val root = SimpleJsonObject.parse(rawJson)
            ChatMessageItem(
                threadId = root.string("threadId") ?: fallbackThreadId,
                messageId = root.requiredString("messageId"),
                clientMessageId = root.string("clientMessageId"),
                senderAccountId = root.string("senderAccountId"),
                senderType = root.string("senderType"),
                body = root.string("body") ?: root.string("text").orEmpty(),
                createdAt = root.string("createdAt"),
                kind = root.string("kind") ?: "text",
                status = root.string("status") ?: "active",
                sendState = root.string("sendState") ?: "sent",
                readState = root.string("readState") ?: "unread",
                readAt = root.string("readAt"),
                recalledAt = root.string("recalledAt"),
                recalledByAccountId = root.string("recalledByAccountId"),
                quote = parseSerializedMessageQuote(root.string("quote")),
                mediaKey = root.string("mediaKey"),
                mediaMimeType = root.string("mediaMimeType"),
                mediaSignedUrl = root.string("mediaSignedUrl"),
                localAttachmentPath = root.string("localAttachmentPath"),
                fileName = root.string("fileName"),
                durationMs = root.long("durationMs", -1L).takeIf { it >= 0 }?.toInt(),
                mediaSource = root.string("mediaSource"),
                interactionType = PairChatInteractionType.fromWireValue(root.string("interactionType")),
                interactionSource = root.string("interactionSource"),
                callSummary = parseSerializedCallSummary(root.string("callSummary")),
                timelineCard = parseSerializedTimelineCard(root.string("timelineCard")),
                originalAppendSequence = root.long("originalAppendSequence", -1L).takeIf { it >= 1 },
                lastActivityAt = root.string("lastActivityAt"),
                lastActivityActorAccountId = root.string("lastActivityActorAccountId"),
                activitySequence = root.long("activitySequence", -1L).takeIf { it >= 1 },
                stateVersion = root.long("stateVersion", -1L).takeIf { it >= 1 },
                messageIdAliases = root.stringList("messageIdAliases").toSet(),
                clientMessageIdAliases = root.stringList("clientMessageIdAliases").toSet(),
            )
        } catch (e: Exception) {
            null
        }
    }

    // Writes the mirror form of an item. Nested quote, call summary and card are serialized to
    // JSON and then stored as string values, matching how parseMessageItem reads them back;
    // aliases are stored sorted and deduplicated, or left out when empty.
    private fun serializeMessageItem(item: ChatMessageItem): String {
        return simpleJsonObject(
            "threadId" to simpleJsonString(item.threadId),
            "messageId" to simpleJsonString(item.messageId),
            "clientMessageId" to item.clientMessageId?.let(::simpleJsonString),
            "senderAccountId" to item.senderAccountId?.let(::simpleJsonString),
            "senderType" to item.senderType?.let(::simpleJsonString),
            "body" to simpleJsonString(item.body),
            "createdAt" to item.createdAt?.let(::simpleJsonString),
            "kind" to simpleJsonString(item.kind),
            "status" to simpleJsonString(item.status),
            "sendState" to simpleJsonString(item.sendState),
            "readState" to simpleJsonString(item.readState),
            "readAt" to item.readAt?.let(::simpleJsonString),
            "recalledAt" to item.recalledAt?.let(::simpleJsonString),
            "recalledByAccountId" to item.recalledByAccountId?.let(::simpleJsonString),
            "quote" to item.quote?.let(::serializeMessageQuote)?.let(::simpleJsonString),
            "mediaKey" to item.mediaKey?.let(::simpleJsonString),
            "mediaMimeType" to item.mediaMimeType?.let(::simpleJsonString),
            "mediaSignedUrl" to item.mediaSignedUrl?.let(::simpleJsonString),
            "localAttachmentPath" to item.localAttachmentPath?.let(::simpleJsonString),
            "fileName" to item.fileName?.let(::simpleJsonString),
            "durationMs" to item.durationMs?.toString(),
            "mediaSource" to item.mediaSource?.let(::simpleJsonString),
            "interactionType" to item.interactionType?.wireValue?.let(::simpleJsonString),
            "interactionSource" to item.interactionSource?.let(::simpleJsonString),
            "callSummary" to item.callSummary?.let(::serializeCallSummary)?.let(::simpleJsonString),
            "timelineCard" to item.timelineCard?.let(::serializeTimelineCard)?.let(::simpleJsonString),
            "originalAppendSequence" to item.originalAppendSequence?.toString(),
            "lastActivityAt" to item.lastActivityAt?.let(::simpleJsonString),
            "lastActivityActorAccountId" to item.lastActivityActorAccountId?.let(::simpleJsonString),
            "activitySequence" to item.activitySequence?.toString(),
            "stateVersion" to item.stateVersion?.toString(),
            "messageIdAliases" to item.messageIdAliases
                .mapNotNull { value -> value.trim().takeIf(String::isNotEmpty) }
                .distinct()
                .sorted()
                .takeIf { it.isNotEmpty() }
                ?.joinToString(prefix = "[", postfix = "]") { value -> simpleJsonString(value) },
            "clientMessageIdAliases" to item.clientMessageIdAliases
                .mapNotNull { value -> value.trim().takeIf(String::isNotEmpty) }
                .distinct()
                .sorted()
                .takeIf { it.isNotEmpty() }
                ?.joinToString(prefix = "[", postfix = "]") { value -> simpleJsonString(value) },
        )
    }

    // Matches the trimmed canonical message id or any alias; a blank request never matches.
    private fun ChatMessageItem.matchesMessageId(messageId: String): Boolean {
        val requested = messageId.trim().takeIf(String::isNotEmpty) ?: return false
        return this.messageId.trim() == requested ||
            messageIdAliases.any { alias -> alias.trim() == requested }
    }

    // Matches the client id only when both sides are non-blank, or any client id alias.
    private fun ChatMessageItem.matchesClientMessageId(clientMessageId: String): Boolean {
        val requested = clientMessageId.trim().takeIf(String::isNotEmpty) ?: return false
        val current = this.clientMessageId?.trim().orEmpty()
        return current.isNotEmpty() && current == requested ||
            clientMessageIdAliases.any { alias -> alias.trim() == requested }
    }

    private fun shouldSyncReadForItem(item: ChatMessageItem): Boolean =
        item.sendState != "pending" && item.sendState != "failed" && item.readState != "read"

    // Delivered image, video and voice-note messages keep their local file; only other kinds have
    // their stored bytes deleted after sending.
    private fun shouldDeleteDeliveredPendingMedia(item: ChatMessageItem): Boolean =
        item.kind.trim().lowercase() !in setOf("image", "video", "voice-note")

    // Combines a fresh server page with items known only locally. Pending placeholders become
    // failed, because the page load replaced whatever send was in flight; failed items stay; sent
    // media that still has a local file stays; every other mirrored item is dropped in favour of
    // the server copy.
    private fun mergeServerHistoryWithLocalState(
        serverItems: List<ChatMessageItem>,
        mirroredItems: List<ChatMessageItem>,
    ): List<ChatMessageItem> {
        // Server items are passed through the merger on their own first, so they get the same
        // treatment as any merged list.
        val serverAuthoritative = realtimeMerger.merge(emptyList(), serverItems)
        val localOnly = mirroredItems.mapNotNull { item ->
            when (item.sendState) {
                "pending" -> item.copy(sendState = "failed")
                "failed" -> item
                "sent" -> item.takeIf { isRetryableOutgoingMediaKind(it.kind) &&
                    !it.localAttachmentPath.isNullOrBlank() }
                else -> null
            }
        }
        // When nothing is local-only, the server list is returned without a second merge.
        return if (localOnly.isEmpty()) serverAuthoritative else realtimeMerger.merge(serverAuthoritative, localOnly)
    }

    // Fixed draft labels by kind, shown in busy prompts for media sends.
    private fun busyPromptDraftLabelForKind(kind: String): String = when (kind.trim().lowercase()) {
        "image" -> "图片"
        "video" -> "视频"
        "voice-note" -> "语音消息"
        else -> "消息"
    }

    // Marks one message read from a realtime event. The event counts only if it says "read" or
    // carries a read receipt, and a read time must be found.
    private fun applyRealtimeReadState(
        currentState: ChatThreadState,
        event: ChatRealtimeEvent,
    ): ChatThreadState {
        val messageId = realtimeMessageId(event).orEmpty()
        if (messageId.isEmpty()) return currentState
        if (event.readState != "read" && event.receipts.none { it.status == "read" }) return currentState
        // Prefer the event's own readAt; otherwise take the latest receipt time.
        val resolvedReadAt = event.readAt?.trim()?.ifEmpty { null }
            ?: event.receipts
                .map { it.handledAt.trim() }
                .filter { it.isNotEmpty() }
                .maxOrNull()
        if (resolvedReadAt.isNullOrEmpty()) return currentState
        val updatedItems = updateMessageReadState(
            items = currentState.items,
            messageId = messageId,
            readAt = resolvedReadAt,
        )
        // updateMessageReadState returns the same list when nothing changed, so the mirror write
        // is skipped.
        if (updatedItems == currentState.items) return currentState
        rememberThread(currentState.threadId, updatedItems, currentState.nextCursor)
        return currentState.copy(items = updatedItems)
    }

    // Turns every item matching the event's message id into a recalled tombstone and writes the
    // mirror only when something matched.
    private fun applyRealtimeRecallState(
        currentState: ChatThreadState,
        event: ChatRealtimeEvent,
    ): ChatThreadState {
        val messageId = realtimeMessageId(event).orEmpty()
        if (messageId.isEmpty()) return currentState
        var changed = false
        val updatedItems = currentState.items.map { item ->
            if (item.matchesMessageId(messageId)) {
                changed = true
                // Replace the body with the recalled label, take recall metadata from the
                // event when present and clear the message's media fields.
                item.copy(
                    body = recalledBodyLabel(),
                    status = "recalled",
                    recalledAt = event.recalledAt?.trim()?.takeIf { it.isNotEmpty() }
                        ?: item.recalledAt,
                    recalledByAccountId = event.recalledByAccountId?.trim()?.takeIf { it.isNotEmpty() }
                        ?: item.recalledByAccountId,
                    mediaSignedUrl = null,
                    mediaMimeType = null,
                    mediaKey = null,
                    localAttachmentPath = null,
                )
            } else {
                item
            }
        }
        if (!changed) return currentState
        rememberThread(currentState.threadId, updatedItems, currentState.nextCursor)
        return currentState.copy(items = updatedItems)
    }

    // Sets read state and time on matching items, skipping those already read with the same time.
    // The input list is returned when nothing changed, so callers can detect no-ops.
    private fun updateMessageReadState(
        items: List<ChatMessageItem>,
        messageId: String,
        readAt: String,
    ): List<ChatMessageItem> {
        val normalizedMessageId = messageId.trim()
        val normalizedReadAt = readAt.trim()
        if (normalizedMessageId.isEmpty() || normalizedReadAt.isEmpty()) return items
        var changed = false
        val updatedItems = items.map { item ->
            if (!item.matchesMessageId(normalizedMessageId)) return@map item
            if (item.readState == "read" && item.readAt == normalizedReadAt) return@map item
            changed = true
            item.copy(readState = "read", readAt = normalizedReadAt)
        }
        return if (changed) updatedItems else items
    }

    // Sets the send state, and optionally a status, on items matching the client id. When a status
    // is given it is also copied onto the item's timeline card. Blank ids or states leave the list
    // untouched.
    private fun updateMessageSendState(
        items: List<ChatMessageItem>,
        clientMessageId: String?,
        sendState: String,
        status: String? = null,
    ): List<ChatMessageItem> {
        val normalizedClientMessageId = clientMessageId?.trim().orEmpty()
        val normalizedSendState = sendState.trim()
        val normalizedStatus = status?.trim()?.takeIf { it.isNotEmpty() }
        if (normalizedClientMessageId.isEmpty() || normalizedSendState.isEmpty()) return items
        var changed = false
        val updatedItems = items.map { item ->
            if (!item.matchesClientMessageId(normalizedClientMessageId)) return@map item
            val statusCode = normalizedStatus ?: item.status
            if (item.sendState == normalizedSendState && (normalizedStatus == null || item.status == normalizedStatus)) {
                return@map item
            }
            changed = true
            item.copy(
                status = statusCode,
                sendState = normalizedSendState,
                timelineCard = item.timelineCard?.let { card ->
                    normalizedStatus?.let { card.copy(status = it) } ?: card
                },
            )
        }
        return if (changed) updatedItems else items
    }

    // Trims a quote and drops it when its message id is blank; status defaults to active.
    private fun normalizeMessageQuote(value: ChatMessageQuote): ChatMessageQuote? {
        val messageId = value.messageId.trim()
        if (messageId.isEmpty()) return null
        return ChatMessageQuote(
            messageId = messageId,
            senderAccountId = value.senderAccountId?.trim()?.takeIf { it.isNotEmpty() },
            kind = value.kind?.trim()?.takeIf { it.isNotEmpty() },
            status = value.status.trim().ifEmpty { "active" },
            textPreview = value.textPreview?.trim()?.takeIf { it.isNotEmpty() },
            mediaKind = value.mediaKind?.trim()?.takeIf { it.isNotEmpty() },
            createdAt = value.createdAt?.trim()?.takeIf { it.isNotEmpty() },
        )
    }

    // Trims a call summary, drops it without a session id, and recomputes the duration with
    // resolveCallSummaryDurationSec.
    private fun normalizeCallSummary(value: ChatCallSummary): ChatCallSummary? {
        val callSessionId = value.callSessionId.trim()
        if (callSessionId.isEmpty()) return null
        return ChatCallSummary(
            callSessionId = callSessionId,
            mediaMode = value.mediaMode.trim().ifEmpty { "voice" },
            outcome = value.outcome.trim().ifEmpty { "completed" },
            startedAt = value.startedAt?.trim()?.takeIf { it.isNotEmpty() },
            endedAt = value.endedAt?.trim()?.takeIf { it.isNotEmpty() },
            durationSec = resolveCallSummaryDurationSec(
                durationSec = value.durationSec?.takeIf { it >= 0 },
                startedAt = value.startedAt,
                endedAt = value.endedAt,
            ),
            endedByAccountId = value.endedByAccountId?.trim()?.takeIf { it.isNotEmpty() },
            initiatorAccountId = value.initiatorAccountId?.trim()?.takeIf { it.isNotEmpty() },
            coReadingSessionId = value.coReadingSessionId?.trim()?.takeIf { it.isNotEmpty() },
            callScene = value.callScene?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
        )
    }

    // Re-validates a card by type so that cards restored from the mirror or built from events
    // follow the same rules as freshly parsed ones. Cards that fail their type's rules are
    // dropped, and preview lines are cut to two.
    private fun normalizeTimelineCard(value: ChatTimelineCard): ChatTimelineCard? {
        val normalizedPreviewLines = value.previewLines
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(2)
        return when (value.type) {
            // Today-topic cards keep the fixed-title, lifecycle and availability rules;
            // replacement counts outside 0..5 and revision numbers below 1 are dropped.
            ChatTimelineCardType.TODAY_TOPIC -> {
                val title = value.title?.trim()?.takeIf { it.isNotEmpty() }
                val lifecycle = value.lifecycleStatus?.trim()?.takeIf {
                    it in setOf("active", "historical", "retired")
                }
                val contentAvailability = value.contentAvailability?.trim()?.takeIf { it in setOf("available", "content_takedown") }
                val body = if (contentAvailability == "content_takedown") {
                    "该内容已下架"
                } else {
                    value.body?.trim()?.takeIf { it.isNotEmpty() }
                }
                if (title == "今日话题" && lifecycle != null && contentAvailability != null && body != null) ChatTimelineCard(
                    type = ChatTimelineCardType.TODAY_TOPIC,
                    title = title,
                    body = body,
                    cardId = value.cardId?.trim()?.takeIf { it.isNotEmpty() },
                    hint = value.hint?.trim()?.takeIf { it.isNotEmpty() },
                    revisionId = value.revisionId?.trim()?.takeIf { it.isNotEmpty() },
                    revisionNumber = value.revisionNumber?.takeIf { it >= 1 },
                    replacementCount = value.replacementCount?.takeIf { it in 0..5 },
                    replacementsRemaining = value.replacementsRemaining?.takeIf { it in 0..5 },
                    refreshAvailable = value.refreshAvailable,
                    nextReplaceAllowedAt = value.nextReplaceAllowedAt?.trim()?.takeIf { it.isNotEmpty() },
                    status = lifecycle,
                    lifecycleStatus = lifecycle,
                    contentAvailability = contentAvailability,
                    lastActivityAt = value.lastActivityAt?.trim()?.takeIf { it.isNotEmpty() },
                    lastActivityActorAccountId = value.lastActivityActorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    originalAppendSequence = value.originalAppendSequence,
                    activitySequence = value.activitySequence,
                    stateVersion = value.stateVersion,
                    allowedActions = value.allowedActions,
                    updatedAt = value.updatedAt?.trim()?.takeIf { it.isNotEmpty() }
                ) else null
            }

            // Co-reading cards need only a card id; everything else is trimmed and optional.
            ChatTimelineCardType.CO_READING -> {
                val cardId = value.cardId?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return null
                ChatTimelineCard(
                    type = ChatTimelineCardType.CO_READING,
                    title = value.title?.trim()?.takeIf { it.isNotEmpty() },
                    summaryText = value.summaryText?.trim()?.takeIf { it.isNotEmpty() },
                    author = value.author?.trim()?.takeIf { it.isNotEmpty() },
                    previewText = value.previewText?.trim()?.takeIf { it.isNotEmpty() },
                    previewLines = normalizedPreviewLines,
                    contentId = value.contentId?.trim()?.takeIf { it.isNotEmpty() },
                    poemIndex = value.poemIndex?.takeIf { it >= 0 },
                    status = value.status?.trim()?.takeIf { it.isNotEmpty() },
                    entrySource = value.entrySource?.trim()?.takeIf { it.isNotEmpty() },
                    sessionMode = value.sessionMode?.trim()?.takeIf { it.isNotEmpty() },
                    spaceId = value.spaceId?.trim()?.takeIf { it.isNotEmpty() },
                    actorAccountId = value.actorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    issuerAccountId = value.issuerAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    recipientAccountId = value.recipientAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    usedByAccountId = value.usedByAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    updatedAt = value.updatedAt?.trim()?.takeIf { it.isNotEmpty() },
                    startedAt = value.startedAt?.trim()?.takeIf { it.isNotEmpty() },
                    completedAt = value.completedAt?.trim()?.takeIf { it.isNotEmpty() },
                    refreshAvailable = value.refreshAvailable,
                    cardId = cardId
                )
            }

            // Result cards need both a card id and a title; a non-positive duration is dropped.
            ChatTimelineCardType.CO_READING_RESULT -> {
                val cardId = value.cardId?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return null
                val title = value.title?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return null
                ChatTimelineCard(
                    type = ChatTimelineCardType.CO_READING_RESULT,
                    title = title,
                    summaryText = value.summaryText?.trim()?.takeIf { it.isNotEmpty() },
                    cardId = cardId,
                    author = value.author?.trim()?.takeIf { it.isNotEmpty() },
                    performerLabel = value.performerLabel?.trim()?.takeIf { it.isNotEmpty() },
                    coReadingReaderAccountId = value.coReadingReaderAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    coReadingReaderDisplayName = value.coReadingReaderDisplayName?.trim()?.takeIf { it.isNotEmpty() },
                    coReadingReaderAvatarUrl = value.coReadingReaderAvatarUrl?.trim()?.takeIf { it.isNotEmpty() },
                    coReadingRecipientAccountId = value.coReadingRecipientAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    coReadingRecipientDisplayName = value.coReadingRecipientDisplayName?.trim()?.takeIf { it.isNotEmpty() },
                    coReadingRecipientAvatarUrl = value.coReadingRecipientAvatarUrl?.trim()?.takeIf { it.isNotEmpty() },
                    coReadingRecordId = value.coReadingRecordId?.trim()?.takeIf { it.isNotEmpty() },
                    coReadingNavigationAvailable = value.coReadingNavigationAvailable,
                    coReadingUnavailableReason = value.coReadingUnavailableReason?.trim()?.takeIf { it.isNotEmpty() },
                    durationMs = value.durationMs?.takeIf { it > 0 },
                    contentId = value.contentId?.trim()?.takeIf { it.isNotEmpty() },
                    status = value.status?.trim()?.takeIf { it.isNotEmpty() },
                    sessionMode = value.sessionMode?.trim()?.takeIf { it.isNotEmpty() },
                    spaceId = value.spaceId?.trim()?.takeIf { it.isNotEmpty() },
                    actorAccountId = value.actorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    issuerAccountId = value.issuerAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    recipientAccountId = value.recipientAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    usedByAccountId = value.usedByAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    updatedAt = value.updatedAt?.trim()?.takeIf { it.isNotEmpty() },
                    completedAt = value.completedAt?.trim()?.takeIf { it.isNotEmpty() }
                )
            }

            // Quiz cards need a body, a quiz session and a known availability; taken-down content
            // gets the fixed replacement text.
            ChatTimelineCardType.TACIT_QUIZ -> {
                val body = value.body?.trim()?.takeIf { it.isNotEmpty() }
                val quizSessionId = value.quizSessionId?.trim()?.takeIf { it.isNotEmpty() }
                val contentAvailability = value.contentAvailability?.trim()?.takeIf { it in setOf("available", "content_takedown") }
                val safeBody = if (contentAvailability == "content_takedown") "该内容已下架" else body
                if (safeBody != null && quizSessionId != null && contentAvailability != null) ChatTimelineCard(
                    type = ChatTimelineCardType.TACIT_QUIZ,
                    body = safeBody,
                    quizSessionId = quizSessionId,
                    cardId = value.cardId?.trim()?.takeIf { it.isNotEmpty() },
                    title = value.title?.trim()?.takeIf { it.isNotEmpty() },
                    status = value.status?.trim()?.takeIf { it.isNotEmpty() },
                    spaceId = value.spaceId?.trim()?.takeIf { it.isNotEmpty() },
                    actorAccountId = value.actorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    contentAvailability = contentAvailability,
                    lastActivityAt = value.lastActivityAt?.trim()?.takeIf { it.isNotEmpty() },
                    lastActivityActorAccountId = value.lastActivityActorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    originalAppendSequence = value.originalAppendSequence,
                    activitySequence = value.activitySequence,
                    stateVersion = value.stateVersion,
                    updatedAt = value.updatedAt?.trim()?.takeIf { it.isNotEmpty() },
                    completedAt = value.completedAt?.trim()?.takeIf { it.isNotEmpty() }
                ) else null
            }

            // A wheel is valid either as a local optimistic wheel or as a live server wheel; other
            // combinations, or a blank card id, drop the card.
            ChatTimelineCardType.DECISION_WHEEL -> {
                val participants = value.decisionWheelParticipants.mapNotNull(::normalizeDecisionWheelParticipant)
                val accountIds = participants.mapNotNull { it.accountId }
                val wheelResultAccountId = value.decisionWheelResultAccountId?.trim()?.takeIf { it.isNotEmpty() }
                val wheelGeneratedAt = value.decisionWheelGeneratedAt?.trim()?.takeIf { it.isNotEmpty() }
                val wheelRandomMethod = value.decisionWheelRandomMethod?.trim()?.takeIf { it.isNotEmpty() }
                val wheelAnimationPlayback = value.decisionWheelAnimationPlayback?.trim()?.takeIf { it.isNotEmpty() }
                val confirmedStatus = value.status?.trim()?.lowercase(java.util.Locale.ROOT)
                // A local wheel has no server result yet; a live wheel must carry one drawn by the server.
                val isLocalOptimisticWheel = wheelAnimationPlayback == "local_pending" &&
                    confirmedStatus != null && confirmedStatus in setOf("pending", "failed", "failed_retryable", "failed_nonretryable", "local") &&
                    wheelResultAccountId == null &&
                    wheelGeneratedAt == null &&
                    wheelRandomMethod == null &&
                    value.decisionWheelRecallAllowed == false
                val isLiveWheel = wheelRandomMethod == "server_random" &&
                    wheelAnimationPlayback == "live_insert_only" &&
                    value.decisionWheelRecallAllowed == false
                // A local wheel needs two participants but allows up to two account ids, since
                // participants may be identified by name or avatar alone; any account ids given
                // must be distinct.
                val isValidLocalWheel = isLocalOptimisticWheel &&
                    participants.size == 2 &&
                    accountIds.size <= 2 &&
                    accountIds.distinct().size == accountIds.size
                // A live wheel needs two participants with two distinct account ids.
                val isValidWheel = isValidLocalWheel || (
                    isLiveWheel &&
                    participants.size == 2 &&
                    accountIds.size == 2 &&
                    accountIds.distinct().size == 2
                )
                if (!isValidWheel || value.cardId.isNullOrBlank()) return null
                // The server result has to point at one of the two participants.
                if (isLiveWheel && (
                        wheelResultAccountId == null ||
                        wheelGeneratedAt == null ||
                        participants.none { it.accountId == wheelResultAccountId }
                    )
                ) {
                    return null
                }
                ChatTimelineCard(
                    type = ChatTimelineCardType.DECISION_WHEEL,
                    title = value.title?.trim()?.takeIf { it.isNotEmpty() },
                    body = value.body?.trim()?.takeIf { it.isNotEmpty() },
                    cardId = value.cardId.trim(),
                    status = value.status?.trim()?.takeIf { it.isNotEmpty() },
                    spaceId = value.spaceId?.trim()?.takeIf { it.isNotEmpty() },
                    actorAccountId = value.actorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    decisionWheelParticipants = participants,
                    decisionWheelResultAccountId = wheelResultAccountId,
                    decisionWheelGeneratedAt = wheelGeneratedAt,
                    decisionWheelRandomMethod = wheelRandomMethod,
                    decisionWheelAnimationPlayback = wheelAnimationPlayback,
                    decisionWheelRecallAllowed = false,
                    lastActivityAt = value.lastActivityAt?.trim()?.takeIf { it.isNotEmpty() },
                    lastActivityActorAccountId = value.lastActivityActorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    originalAppendSequence = value.originalAppendSequence,
                    activitySequence = value.activitySequence,
                    stateVersion = value.stateVersion,
                    updatedAt = value.updatedAt?.trim()?.takeIf { it.isNotEmpty() },
                    completedAt = value.completedAt?.trim()?.takeIf { it.isNotEmpty() }
                )
            }

            // Coupon cards need a body and an issued or used status. When a card kind is present,
            // the kind, visibility, coupon id, thread and, for used cards, the owner must all
            // agree with the status.
            ChatTimelineCardType.COMFORT_COUPON -> {
                val body = value.body?.trim()?.takeIf { it.isNotEmpty() } ?: return null
                val status = value.status?.trim()?.lowercase(java.util.Locale.ROOT)?.takeIf { it == "issued" || it == "used" } ?: return null
                val cardKind = value.cardKind?.trim()?.takeIf { it.isNotEmpty() }
                val visibility = value.visibility?.trim()?.takeIf { it.isNotEmpty() }
                val couponId = value.couponId?.trim()?.takeIf { it.isNotEmpty() }
                val couponThreadId = value.couponThreadId?.trim()?.takeIf { it.isNotEmpty() }
                if (cardKind != null) {
                    val expectedKind = if (status == "used") "comfort_coupon_use" else "comfort_coupon_award"
                    val expectedVisibility = if (status == "used") "actor_private" else "relationship_shared"
                    if (
                        cardKind != expectedKind ||
                        visibility != expectedVisibility ||
                        couponId == null ||
                        couponThreadId == null ||
                        (status == "used" && value.ownerAccountId.isNullOrBlank())
                    ) return null
                }
                ChatTimelineCard(
                    type = ChatTimelineCardType.COMFORT_COUPON,
                    title = value.title?.trim()?.takeIf { it.isNotEmpty() },
                    body = body,
                    cardId = value.cardId?.trim()?.takeIf { it.isNotEmpty() },
                    couponId = couponId,
                    couponThreadId = couponThreadId,
                    cardKind = cardKind,
                    visibility = visibility,
                    ownerAccountId = value.ownerAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    status = status,
                    spaceId = value.spaceId?.trim()?.takeIf { it.isNotEmpty() },
                    actorAccountId = value.actorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    issuerAccountId = value.issuerAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    recipientAccountId = value.recipientAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    usedByAccountId = value.usedByAccountId?.trim()?.takeIf { it.isNotEmpty() }
                )
            }

            // Contract cards need a card id and at least one of title, body or summary.
            ChatTimelineCardType.PELVANIA_CONTRACT -> {
                val cardId = value.cardId?.trim()?.takeIf { it.isNotEmpty() }
                    ?: return null
                val title = value.title?.trim()?.takeIf { it.isNotEmpty() }
                val body = value.body?.trim()?.takeIf { it.isNotEmpty() }
                val summary = value.summaryText?.trim()?.takeIf { it.isNotEmpty() }
                if (title == null && body == null && summary == null) return null
                ChatTimelineCard(
                    type = ChatTimelineCardType.PELVANIA_CONTRACT,
                    title = title,
                    body = body,
                    summaryText = summary,
                    cardId = cardId,
                    status = value.status?.trim()?.takeIf { it.isNotEmpty() },
                    actorAccountId = value.actorAccountId?.trim()?.takeIf { it.isNotEmpty() },
                    contractAction = value.contractAction?.trim()?.takeIf { it.isNotEmpty() },
                    contractExpiresAt = value.contractExpiresAt?.trim()?.takeIf { it.isNotEmpty() },
                    contractInvitationId = value.contractInvitationId?.trim()?.takeIf { it.isNotEmpty() },
                    contractTerminationRequestId = value.contractTerminationRequestId?.trim()?.takeIf { it.isNotEmpty() },
                    contractTaskId = value.contractTaskId?.trim()?.takeIf { it.isNotEmpty() },
                    contractRewardClaimId = value.contractRewardClaimId?.trim()?.takeIf { it.isNotEmpty() },
                    contractActorAction = value.contractActorAction?.trim()?.takeIf { it.isNotEmpty() },
                    contractParticipantScope = value.contractParticipantScope?.trim()?.takeIf { it.isNotEmpty() },
                    contractInitiatorAction = value.contractInitiatorAction?.trim()?.takeIf { it.isNotEmpty() },
                    contractInviteeAction = value.contractInviteeAction?.trim()?.takeIf { it.isNotEmpty() },
                    contractRequesterAction = value.contractRequesterAction?.trim()?.takeIf { it.isNotEmpty() },
                    contractCounterpartyAction = value.contractCounterpartyAction?.trim()?.takeIf { it.isNotEmpty() },
                    updatedAt = value.updatedAt?.trim()?.takeIf { it.isNotEmpty() }
                )
            }
        }
    }

    // A participant with no account id, display name or avatar is dropped.
    private fun normalizeDecisionWheelParticipant(value: ChatDecisionWheelParticipant): ChatDecisionWheelParticipant? {
        val accountId = value.accountId?.trim()?.takeIf { it.isNotEmpty() }
        val displayName = value.displayName?.trim()?.takeIf { it.isNotEmpty() }
        val avatarUrl = value.avatarUrl?.trim()?.takeIf { it.isNotEmpty() }
        if (accountId == null && displayName == null && avatarUrl == null) {
            return null
        }
        return ChatDecisionWheelParticipant(
            accountId = accountId,
            displayName = displayName,
            avatarUrl = avatarUrl
        )
    }

    private fun serializeMessageQuote(value: ChatMessageQuote): String = simpleJsonObject(
        "messageId" to simpleJsonString(value.messageId),
        "senderAccountId" to value.senderAccountId?.let(::simpleJsonString),
        "kind" to value.kind?.let(::simpleJsonString),
        "status" to simpleJsonString(value.status),
        "textPreview" to value.textPreview?.let(::simpleJsonString),
        "mediaKind" to value.mediaKind?.let(::simpleJsonString),
        "createdAt" to value.createdAt?.let(::simpleJsonString)
    )

    private fun parseSerializedMessageQuote(rawJson: String?): ChatMessageQuote? {
        val raw = rawJson?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching {
            val json = SimpleJsonObject.parse(raw)
            normalizeMessageQuote(
                ChatMessageQuote(
                    messageId = json.requiredString("messageId"),
                    senderAccountId = json.string("senderAccountId"),
                    kind = json.string("kind"),
                    status = json.string("status") ?: "active",
                    textPreview = json.string("textPreview"),
                    mediaKind = json.string("mediaKind"),
                    createdAt = json.string("createdAt")
                )
            )
        }.getOrNull()
    }

    private fun serializeCallSummary(value: ChatCallSummary): String = simpleJsonObject(
        "callSessionId" to simpleJsonString(value.callSessionId),
        "mediaMode" to simpleJsonString(value.mediaMode),
        "outcome" to simpleJsonString(value.outcome),
        "startedAt" to value.startedAt?.let(::simpleJsonString),
        "endedAt" to value.endedAt?.let(::simpleJsonString),
        "durationSec" to value.durationSec?.toString(),
        "endedByAccountId" to value.endedByAccountId?.let(::simpleJsonString),
        "initiatorAccountId" to value.initiatorAccountId?.let(::simpleJsonString),
        "coReadingSessionId" to value.coReadingSessionId?.let(::simpleJsonString),
        "callScene" to value.callScene?.let(::simpleJsonString)
    )

    private fun parseSerializedCallSummary(rawJson: String?): ChatCallSummary? {
        val raw = rawJson?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching {
            val json = SimpleJsonObject.parse(raw)
            normalizeCallSummary(
                ChatCallSummary(
                    callSessionId = json.requiredString("callSessionId"),
                    mediaMode = json.string("mediaMode") ?: "voice",
                    outcome = json.string("outcome") ?: "completed",
                    startedAt = json.string("startedAt"),
                    endedAt = json.string("endedAt"),
                    // A missing or negative duration is stored as null
                    durationSec = json.long("durationSec", -1L).takeIf { it >= 0L }?.toInt(),
                    endedByAccountId = json.string("endedByAccountId"),
                    initiatorAccountId = json.string("initiatorAccountId"),
                    coReadingSessionId = json.string("coReadingSessionId"),
                    callScene = json.string("callScene")
                )
            )
        }.getOrNull()
    }

    // Writes the mirror form of a card. Navigation availability and duration are stored as
    // strings, while refreshAvailable and the recall flag are stored as raw literals; at most two
    // participants and two preview lines are written.
    private fun serializeTimelineCard(value: ChatTimelineCard): String = simpleJsonObject(
        "type" to simpleJsonString(value.type.name),
        "title" to value.title?.let(::simpleJsonString),
        "body" to value.body?.let(::simpleJsonString),
        "summaryText" to value.summaryText?.let(::simpleJsonString),
        "cardId" to value.cardId?.let(::simpleJsonString),
        "couponId" to value.couponId?.let(::simpleJsonString),
        "couponThreadId" to value.couponThreadId?.let(::simpleJsonString),
        "cardKind" to value.cardKind?.let(::simpleJsonString),
        "visibility" to value.visibility?.let(::simpleJsonString),
        "ownerAccountId" to value.ownerAccountId?.let(::simpleJsonString),
        "quizSessionId" to value.quizSessionId?.let(::simpleJsonString),
        "author" to value.author?.let(::simpleJsonString),
        "performerLabel" to value.performerLabel?.let(::simpleJsonString),
        "coReadingReaderAccountId" to value.coReadingReaderAccountId?.let(::simpleJsonString),
        "coReadingReaderDisplayName" to value.coReadingReaderDisplayName?.let(::simpleJsonString),
        "coReadingReaderAvatarUrl" to value.coReadingReaderAvatarUrl?.let(::simpleJsonString),
        "coReadingRecipientAccountId" to value.coReadingRecipientAccountId?.let(::simpleJsonString),
        "coReadingRecipientDisplayName" to value.coReadingRecipientDisplayName?.let(::simpleJsonString),
        "coReadingRecipientAvatarUrl" to value.coReadingRecipientAvatarUrl?.let(::simpleJsonString),
        "coReadingRecordId" to value.coReadingRecordId?.let(::simpleJsonString),
        "coReadingNavigationAvailable" to value.coReadingNavigationAvailable?.toString()?.let(::simpleJsonString),
        "coReadingUnavailableReason" to value.coReadingUnavailableReason?.let(::simpleJsonString),
        "durationMs" to value.durationMs?.toString()?.let(::simpleJsonString),
        "previewText" to value.previewText?.let(::simpleJsonString),
        "previewLines" to value.previewLines
            .mapNotNull { line -> line.trim().takeIf(String::isNotEmpty) }
            .take(2)
            .takeIf { it.isNotEmpty() }
            ?.joinToString(prefix = "[", postfix = "]", transform = { line -> simpleJsonString(line) }),
        "contentId" to value.contentId?.let(::simpleJsonString),
        "poemIndex" to value.poemIndex?.toString(),
        "status" to value.status?.let(::simpleJsonString),
        "entrySource" to value.entrySource?.let(::simpleJsonString),
        "sessionMode" to value.sessionMode?.let(::simpleJsonString),
        "spaceId" to value.spaceId?.let(::simpleJsonString),
        "actorAccountId" to value.actorAccountId?.let(::simpleJsonString),
        "issuerAccountId" to value.issuerAccountId?.let(::simpleJsonString),
        "recipientAccountId" to value.recipientAccountId?.let(::simpleJsonString),
        "usedByAccountId" to value.usedByAccountId?.let(::simpleJsonString),
        "hint" to value.hint?.let(::simpleJsonString),
        "revisionId" to value.revisionId?.let(::simpleJsonString),
        "revisionNumber" to value.revisionNumber?.toString(),
        "replacementCount" to value.replacementCount?.toString(),
        "replacementsRemaining" to value.replacementsRemaining?.toString(),
        "refreshAvailable" to value.refreshAvailable?.toString(),
        "nextReplaceAllowedAt" to value.nextReplaceAllowedAt?.let(::simpleJsonString),
        "decisionWheelParticipants" to value.decisionWheelParticipants
            .mapNotNull { participant -> normalizeDecisionWheelParticipant(participant) }
            .take(2)
            .takeIf { it.isNotEmpty() }
            ?.joinToString(
                prefix = "[",
                postfix = "]",
                transform = { participant ->
                    simpleJsonObject(
                        "accountId" to participant.accountId?.let(::simpleJsonString),
                        "displayName" to participant.displayName?.let(::simpleJsonString),
                        "avatarUrl" to participant.avatarUrl?.let(::simpleJsonString)
                    )
                }
            ),
        "decisionWheelResultAccountId" to value.decisionWheelResultAccountId?.let(::simpleJsonString),
        "decisionWheelGeneratedAt" to value.decisionWheelGeneratedAt?.let(::simpleJsonString),
        "decisionWheelRandomMethod" to value.decisionWheelRandomMethod?.let(::simpleJsonString),
        "decisionWheelAnimationPlayback" to value.decisionWheelAnimationPlayback?.let(::simpleJsonString),
        "decisionWheelRecallAllowed" to value.decisionWheelRecallAllowed?.toString(),
        "lifecycleStatus" to value.lifecycleStatus?.let(::simpleJsonString),
        "contentAvailability" to value.contentAvailability?.let(::simpleJsonString),
        "originalAppendSequence" to value.originalAppendSequence?.toString(),
        "lastActivityAt" to value.lastActivityAt?.let(::simpleJsonString),
        "lastActivityActorAccountId" to value.lastActivityActorAccountId?.let(::simpleJsonString),
        "activitySequence" to value.activitySequence?.toString(),
        "stateVersion" to value.stateVersion?.toString(),
        "allowedActions" to value.allowedActions
            .takeIf(Set<String>::isNotEmpty)
            ?.joinToString(
                prefix = "[",
                postfix = "]",
                transform = { action -> simpleJsonString(action) }
            ),
        "updatedAt" to value.updatedAt?.let(::simpleJsonString),
        "startedAt" to value.startedAt?.let(::simpleJsonString),
        "completedAt" to value.completedAt?.let(::simpleJsonString),
        "contractAction" to value.contractAction?.let(::simpleJsonString),
        "contractExpiresAt" to value.contractExpiresAt?.let(::simpleJsonString),
        "contractInvitationId" to value.contractInvitationId?.let(::simpleJsonString),
        "contractTerminationRequestId" to value.contractTerminationRequestId?.let(::simpleJsonString),
        "contractTaskId" to value.contractTaskId?.let(::simpleJsonString),
        "contractRewardClaimId" to value.contractRewardClaimId?.let(::simpleJsonString),
        "contractActorAction" to value.contractActorAction?.let(::simpleJsonString),
        "contractParticipantScope" to value.contractParticipantScope?.let(::simpleJsonString),
        "contractInitiatorAction" to value.contractInitiatorAction?.let(::simpleJsonString),
        "contractInviteeAction" to value.contractInviteeAction?.let(::simpleJsonString),
        "contractRequesterAction" to value.contractRequesterAction?.let(::simpleJsonString),
        "contractCounterpartyAction" to value.contractCounterpartyAction?.let(::simpleJsonString)
    )

    // Reads a mirrored card back. An unknown type name gives null, and the rebuilt card goes
    // through normalizeTimelineCard, so stored cards must still satisfy the current rules.
    private fun parseSerializedTimelineCard(rawJson: String?): ChatTimelineCard? {
        val normalizedRaw = rawJson?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching {
            val root = SimpleJsonObject.parse(normalizedRaw)
            val type =
                runCatching { ChatTimelineCardType.valueOf(root.requiredString("type")) }.getOrNull()
                    ?: return@runCatching null
            val navigationAvailable = root.string("coReadingNavigationAvailable")
                ?.toBooleanStrictOrNull()
            // Duration and navigation availability were written as strings and are parsed back
            // here; unparsable values become null.
            val durationMs = root.string("durationMs")?.toIntOrNull()
            val previewLines = root.stringList("previewLines")
            val poemIndex = root.long("poemIndex", -1L).takeIf { it >= 0L }?.toInt()
            val revisionNumber = root.long("revisionNumber", -1L).takeIf { it >= 1L }?.toInt()
            // Replacement counts outside 0..5 are treated as absent, as in normalizeTimelineCard.
            val replacementCount = root.long("replacementCount", -1L).takeIf { it in 0L..5L }?.toInt()
            val refreshAvailable = if (root.has("refreshAvailable")) root.boolean("refreshAvailable") else null
            val decisionWheelParticipants = root.objectList("decisionWheelParticipants").mapNotNull { participant ->
                normalizeDecisionWheelParticipant(ChatDecisionWheelParticipant(
                    accountId = participant.string("accountId"),
                    displayName = participant.string("displayName"),
                    avatarUrl = participant.string("avatarUrl")
                ))
            }
            val decisionWheelRandomMethod = root.string("decisionWheelRandomMethod")
            val decisionWheelAnimationPlayback = root.string("decisionWheelAnimationPlayback")
            val decisionWheelRecallAllowed = if (root.has("decisionWheelRecallAllowed")) root.boolean("decisionWheelRecallAllowed") else null
            val lifecycleStatus = root.string("lifecycleStatus")
            // Unlike parseMessageItem, card sequence and version fields accept zero.
            val originalAppendSequence = root.long("originalAppendSequence", -1L).takeIf { it >= 0L }
            val activitySequence = root.long("activitySequence", -1L).takeIf { it >= 0L }
            val stateVersion = root.long("stateVersion", -1L).takeIf { it >= 0L }
            val allowedActions = root.stringList("allowedActions").toSet()
            val updatedAt = root.string("updatedAt")
            val startedAt = root.string("startedAt")
            val completedAt = root.string("completedAt")
            val contractAction = root.string("contractAction")
            val contractExpiresAt = root.string("contractExpiresAt")
            val contractInvitationId = root.string("contractInvitationId")
            val contractTerminationRequestId = root.string("contractTerminationRequestId")
            val contractTaskId = root.string("contractTaskId")
            val contractRewardClaimId = root.string("contractRewardClaimId")
            val contractActorAction = root.string("contractActorAction")
            val contractParticipantScope = root.string("contractParticipantScope")
            val contractInitiatorAction = root.string("contractInitiatorAction")
            val contractInviteeAction = root.string("contractInviteeAction")
            val contractRequesterAction = root.string("contractRequesterAction")
            val contractCounterpartyAction = root.string("contractCounterpartyAction")
            normalizeTimelineCard(ChatTimelineCard(
                type = type,
                title = root.string("title"),
                body = root.string("body"),
                summaryText = root.string("summaryText"),
                cardId = root.string("cardId"),
                couponId = root.string("couponId"),
                couponThreadId = root.string("couponThreadId"),
                cardKind = root.string("cardKind"),
                visibility = root.string("visibility"),
                ownerAccountId = root.string("ownerAccountId"),
                quizSessionId = root.string("quizSessionId"),
                author = root.string("author"),
                performerLabel = root.string("performerLabel"),
                coReadingReaderAccountId = root.string("coReadingReaderAccountId"),
                coReadingReaderDisplayName = root.string("coReadingReaderDisplayName"),
                coReadingReaderAvatarUrl = root.string("coReadingReaderAvatarUrl"),
                coReadingRecipientAccountId = root.string("coReadingRecipientAccountId"),
                coReadingRecipientDisplayName = root.string("coReadingRecipientDisplayName"),
                coReadingRecipientAvatarUrl = root.string("coReadingRecipientAvatarUrl"),
                coReadingRecordId = root.string("coReadingRecordId"),
                coReadingNavigationAvailable = navigationAvailable,
                coReadingUnavailableReason = root.string("coReadingUnavailableReason"),
                durationMs = durationMs,
                previewText = root.string("previewText"),
                previewLines = previewLines,
                contentId = root.string("contentId"),
                poemIndex = poemIndex,
                status = root.string("status"),
                entrySource = root.string("entrySource"),
                sessionMode = root.string("sessionMode"),
                spaceId = root.string("spaceId"),
                actorAccountId = root.string("actorAccountId"),
                issuerAccountId = root.string("issuerAccountId"),
                recipientAccountId = root.string("recipientAccountId"),
                usedByAccountId = root.string("usedByAccountId"),
                hint = root.string("hint"),
                revisionId = root.string("revisionId"),
                revisionNumber = revisionNumber,
                replacementCount = replacementCount,
                replacementsRemaining = root.long("replacementsRemaining", -1L)
                    .takeIf { it in 0L..5L }
                    ?.toInt(),
                refreshAvailable = refreshAvailable,
                nextReplaceAllowedAt = root.string("nextReplaceAllowedAt"),
                decisionWheelParticipants = decisionWheelParticipants,
                decisionWheelResultAccountId = root.string("decisionWheelResultAccountId"),
                decisionWheelGeneratedAt = root.string("decisionWheelGeneratedAt"),
                decisionWheelRandomMethod = decisionWheelRandomMethod,
                decisionWheelAnimationPlayback = decisionWheelAnimationPlayback,
                decisionWheelRecallAllowed = decisionWheelRecallAllowed,
                lifecycleStatus = lifecycleStatus,
                contentAvailability = root.string("contentAvailability"),
                lastActivityAt = root.string("lastActivityAt"),
                lastActivityActorAccountId = root.string("lastActivityActorAccountId"),
                originalAppendSequence = originalAppendSequence,
                activitySequence = activitySequence,
                stateVersion = stateVersion,
                allowedActions = allowedActions,
                updatedAt = updatedAt,
                startedAt = startedAt,
                completedAt = completedAt,
                contractAction = contractAction,
                contractExpiresAt = contractExpiresAt,
                contractInvitationId = contractInvitationId,
                contractTerminationRequestId = contractTerminationRequestId,
                contractTaskId = contractTaskId,
                contractRewardClaimId = contractRewardClaimId,
                contractActorAction = contractActorAction,
                contractParticipantScope = contractParticipantScope,
                contractInitiatorAction = contractInitiatorAction,
                contractInviteeAction = contractInviteeAction,
                contractRequesterAction = contractRequesterAction,
                contractCounterpartyAction = contractCounterpartyAction
            ))
        }.getOrNull()
    }

    // The media kinds that can be sent, cancelled and retried, compared after trimming and
    // lowercasing.
    private fun isRetryableOutgoingMediaKind(value: String): Boolean {
        return when (value.trim().lowercase()) {
            "voice-note", "image", "video" -> true
            else -> false
        }
    }

    // Voice notes use their own intent purpose; every other kind uses "chat-import".
    private fun uploadIntentPurposeForKind(kind: String): String {
        return when (kind.trim().lowercase()) {
            "voice-note" -> "voice-note"
            else -> "chat-import"
        }
    }

    // Picks the most specific message available: host and port plus reason, host and port alone,
    // reason alone, or a generic retry message.
    private fun buildMediaUploadFailureMessage(uploadUrl: String, error: Throwable): String {
        val target = describeNetworkTarget(uploadUrl)
        val reason = error.message?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            target != null && reason != null -> "当前媒体上传地址暂时不可用：$target。$reason"
            target != null -> "当前媒体上传地址暂时不可用：$target。"
            reason != null -> "当前媒体上传失败。$reason"
            else -> "当前媒体上传失败，请稍后再试。"
        }
    }

    // Returns "host:port" using the scheme's default port when none is given, or null for an
    // unparsable URL or one without a host.
    private fun describeNetworkTarget(url: String): String? {
        val parsed = runCatching { URL(url.trim()) }.getOrNull() ?: return null
        val host = parsed.host.trim().takeIf { it.isNotEmpty() } ?: return null
        val port = when {
            parsed.port >= 0 -> parsed.port
            else -> parsed.defaultPort
        }
        return if (port > 0) {
            "$host:$port"
        } else {
            host
        }
    }
}

/**
 * Page size 50, the same number the history calls pass as a literal.
 */
private const val DEFAULT_HISTORY_LIMIT = 50

private const val DEFAULT_HISTORY_ORDER = "desc"

/**
 * Realtime claim batch size, inside the 1..100 range that buildRealtimeClaimBody enforces.
 */
private const val DEFAULT_REALTIME_LIMIT = 25

private const val DEFAULT_REALTIME_LEASE_TTL_SEC = 30

private const val IMAGE_UPLOAD_MAX_DIMENSION_PX = 1600

private const val IMAGE_UPLOAD_JPEG_QUALITY = 82

/**
 * Byte threshold with the same value as the literal in shouldOptimizeOutgoingImageDraftForUpload.
 */
const val IMAGE_UPLOAD_OPTIMIZE_THRESHOLD_BYTES = 2_200_000

/**
 * Attempt count and delay step with the same values as the literals in uploadMediaBytesWithRetry:
 * 3 attempts, 800 ms per step.
 */
private const val MEDIA_UPLOAD_MAX_ATTEMPTS = 3

private const val MEDIA_UPLOAD_RETRY_DELAY_MS = 800L

private const val MEDIA_UPLOAD_CALL_TIMEOUT_MS = 240_000L

private const val MEDIA_UPLOAD_CONNECT_TIMEOUT_MS = 30_000L

private const val MEDIA_UPLOAD_WRITE_TIMEOUT_MS = 180_000L

private const val MEDIA_UPLOAD_READ_TIMEOUT_MS = 180_000L

/**
 * Page cap with the same value as the literal 20 in loadMessageByExactId.
 */
private const val EXACT_MESSAGE_HISTORY_MAX_PAGES = 20

private val RETRYABLE_MEDIA_UPLOAD_STATUS_CODES = setOf(408, 429, 500, 502, 503, 504)

/**
 * Topic names listed for realtime claims; consumeRealtimeOnce also handles message.created events.
 */
internal val REALTIME_TOPICS = listOf("decision_wheel.animation_ready", "message.read", "message.recalled")

/**
 * Surface name sent with every read sync from syncVisibleMessagesRead.
 */
private const val DEFAULT_READ_SURFACE = "app-chat"

/**
 * Upper bound on messages per private save, checked when the request body is built.
 */
internal const val PRIVATE_SAVED_CONTENT_MAX_MESSAGES = 100

/**
 * Compares sender and account when both are known. Otherwise a message counts as own only while it
 * is a local pending or failed send. Example: an unknown sender with send state "sent" is not own.
 */
fun ChatMessageItem.isOwnMessage(currentAccountId: String?): Boolean {
    val targetAccountId = currentAccountId?.trim().orEmpty()
    val msgSender = senderAccountId?.trim().orEmpty()
    if (targetAccountId.isNotEmpty() && msgSender.isNotEmpty()) {
        return msgSender == targetAccountId
    }
    return sendState == "pending" || sendState == "failed"
}

/**
 * Picks the id a contract action operates on. The action is lowercased and dashes and spaces
 * become underscores, so "Contract-Open Invitation" maps like contract_open_invitation; unknown
 * actions use the card id.
 */
fun pelvaniaContractChatOperationId(
    card: ChatTimelineCard,
    action: String?,
): String? {
    val normalizedAction = action?.trim()?.lowercase()?.replace('-', '_')?.replace(' ', '_')
    return when (normalizedAction) {
        "contract_accept_invitation",
        "contract_open_invitation",
        "contract_reject_invitation",
        -> card.contractInvitationId

        "contract_request_termination",
        "contract_confirm_termination",
        "contract_cancel_termination",
        "contract_open_termination",
        -> card.contractTerminationRequestId ?: card.contractTaskId

        "contract_view_duo_task" -> card.contractTaskId
        "contract_view_card_pack" -> card.contractTaskId ?: card.contractInvitationId ?: card.cardId
        else -> card.cardId
    }
}

/**
 * Notes and collections are created through different endpoints.
 */
internal fun privateSavedContentCreatePath(saveAsNote: Boolean): String =
    if (saveAsNote) "/chat-note-creation-operations" else "/chat-collections"

/**
 * Builds the private-save body. Ids are re-validated here, one id uses single_anchor mode with
 * anchorMessageId, and two or more use multi_select with the full id list.
 */
internal fun buildCreatePrivateSavedContentBody(
    threadId: String,
    selectedMessageIds: List<String>,
): String {
    val normalizedThreadId = threadId.trim()
    if (normalizedThreadId.isEmpty()) {
        throw IllegalArgumentException("Source conversation id is required.")
    }
    val normalizedMessageIds = selectedMessageIds.map { messageId ->
        messageId.trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalArgumentException("Selected message id is required.")
    }
    require(normalizedMessageIds.isNotEmpty()) { "At least one selected message id is required." }
    require(normalizedMessageIds.size <= PRIVATE_SAVED_CONTENT_MAX_MESSAGES) {
        "No more than $PRIVATE_SAVED_CONTENT_MAX_MESSAGES messages can be saved at once."
    }
    require(normalizedMessageIds.distinct().size == normalizedMessageIds.size) {
        "Selected message ids must be unique."
    }
    val selection = if (normalizedMessageIds.size == 1) {
        simpleJsonObject(
            "mode" to simpleJsonString("single_anchor"),
            "anchorMessageId" to simpleJsonString(normalizedMessageIds.single()),
        )
    } else {
        simpleJsonObject(
            "mode" to simpleJsonString("multi_select"),
            "selectedMessageIds" to normalizedMessageIds.joinToString(prefix = "[", postfix = "]", transform = ::simpleJsonString),
        )
    }
    return simpleJsonObject(
        "sourceType" to simpleJsonString("message_thread"),
        "sourceConversationId" to simpleJsonString(normalizedThreadId),
        "selection" to selection,
    )
}

/**
 * The response must carry exactly one of collection or operation, plus an explicit replayed flag;
 * anything else is rejected.
 */
internal fun parsePrivateSavedContentSaveReceipt(rawJson: String): PrivateSavedContentSaveReceipt {
    val root = SimpleJsonObject.parse(rawJson)
    val collectionId = root.obj("collection")?.requiredString("collectionId")
    val operationId = root.obj("operation")?.requiredString("operationId")
    require((operationId == null) != (collectionId == null)) {
        "Core API must return exactly one private saved content payload."
    }
    require(root.has("replayed")) { "Core API did not return replay status." }
    return PrivateSavedContentSaveReceipt(
        collectionId,
        operationId,
        root.boolean("replayed", false),
        false,
    )
}

/**
 * The client message id is preferred as the key, so a message keeps the same key before and after
 * the server assigns its id.
 */
internal fun chatMessageStableKey(item: ChatMessageItem): String? =
    item.clientMessageId?.trim()?.takeIf { it.isNotEmpty() }
        ?: item.messageId.trim().takeIf { it.isNotEmpty() }

/** Only sent messages with a stable key can be removed from this device's view. */
fun canDeleteMessageLocally(item: ChatMessageItem): Boolean =
    item.sendState == "sent" && chatMessageStableKey(item) != null

/** Unknown kinds without a timeline card or call summary stay unsupported. */
fun canSaveMessageAsPrivateContent(item: ChatMessageItem): Boolean {
    // Known kinds are listed explicitly, and any message with a card or call summary also
    // qualifies; beyond that it must be sent, active, not recalled and carry a server id.
    val supportedKind = item.kind.trim().lowercase() in setOf(
        "text",
        "image",
        "voice",
        "voice-note",
        "video",
        "file",
        "static-card",
        "system-card",
        "coupon-message",
        "decision-wheel-card",
        "today-topic-card",
        "tacit-quiz-card",
        "paired-interaction-result",
        "emotion-ping",
        "call",
        "call-summary",
    ) || item.timelineCard != null || item.callSummary != null
    return item.sendState == "sent" &&
        item.status == "active" &&
        item.recalledAt == null &&
        item.messageId.trim().isNotEmpty() &&
        supportedKind
}

/**
 * An empty selection is never saveable.
 */
internal fun canSaveMessagesAsPrivateContent(items: List<ChatMessageItem>): Boolean =
    items.isNotEmpty() && items.all(::canSaveMessageAsPrivateContent)

/**
 * Every unsupported default ends here with an error naming the missing dependency.
 */
internal fun unsupported(methodName: String): Nothing =
    throw UnsupportedOperationException("ChatRepository missing dependency for $methodName")

// The constructor defaults: no session, no mirror and unsupported network calls, so a repository
// built without fromContext only runs what its caller supplies.
private fun defaultCurrentSessionReader(): () -> NativeAuthSessionSnapshot? = NullProviderOne

private fun defaultSessionSaver(): (NativeAuthSessionSnapshot) -> Unit = IgnoreSnapshot

/**
 * The default space id is blank, which readActiveRelationshipSpaceId turns into null, so media
 * sends fail early unless a reader is supplied.
 */
private fun defaultActiveSpaceIdReader(): () -> String = { "" }

/**
 * The default mirror reader returns a fresh empty snapshot on every call, and the default saver
 * ignores writes.
 */
private fun defaultMirrorReader(): () -> ChatMirrorSnapshot = { ChatMirrorSnapshot() }

private fun defaultMirrorSaver(): (ChatMirrorSnapshot) -> Unit = IgnoreChatMirrorSnapshot

private fun defaultRefreshSessionCall(): suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot =
    RefreshSessionUnsupported()

private fun defaultResolveDefaultThreadCall(): suspend (NativeAuthSessionSnapshot, String) -> ChatResolvedThread =
    { _, _ -> unsupported("resolveDefaultThread") }

private fun defaultLoadMessagePageCall(): suspend (NativeAuthSessionSnapshot, String, String?, Int, String) -> ChatHistoryPage =
    { _, _, _, _, _ -> unsupported("loadMessagePage") }

private fun defaultSendTextCall(): suspend (NativeAuthSessionSnapshot, String, String, String, String?) -> ChatMessageItem =
    { _, _, _, _, _ -> unsupported("sendText") }

private fun defaultCreateUploadIntentCall(): suspend (NativeAuthSessionSnapshot, String, String, String?, Long, String?) -> ChatMediaUploadIntent =
    CreateMediaUploadIntentUnsupported

private fun defaultUploadMediaBytesCall(): suspend (String, ByteArray, Map<String, String>, String) -> Unit =
    UploadMediaBytesUnsupported

private fun defaultCompleteUploadIntentCall(): suspend (NativeAuthSessionSnapshot, String) -> Unit =
    CompleteMediaUploadIntentUnsupported

private fun defaultSendMediaCall(): suspend (NativeAuthSessionSnapshot, String, String, String, String, Int?, String?, String) -> ChatMessageItem =
    CreateMediaMessageUnsupported

private fun defaultBufferBusyDecisionCall(): suspend (NativeAuthSessionSnapshot, String, String) -> String =
    BufferBusyDecisionUnsupported

private fun defaultSendBusyDecisionNowCall(): suspend (NativeAuthSessionSnapshot, String, String) -> ChatMessageItem =
    SendBusyDecisionNowUnsupported

private fun defaultRecallMessageCall(): suspend (NativeAuthSessionSnapshot, String) -> ChatMessageItem =
    RecallMessageUnsupported

private fun defaultCreatePrivateSavedContentCall(): suspend (NativeAuthSessionSnapshot, String, Boolean, List<String>, String) -> PrivateSavedContentSaveReceipt =
    CreatePrivateSavedContentUnsupported

private fun defaultClaimRealtimeEventsCall(): suspend (NativeAuthSessionSnapshot, String, List<String>, Int, Int) -> ChatRealtimeClaim =
    { _, _, _, _, _ -> unsupported("claimRealtimeEvents") }

private fun defaultAckRealtimeEventsCall(): suspend (NativeAuthSessionSnapshot, String, String, List<String>) -> ChatRealtimeAck =
    { _, _, _, _ -> unsupported("ackRealtimeEvents") }

private fun defaultSyncMessageReadCall(): suspend (NativeAuthSessionSnapshot, String, String, String) -> ChatMessageReadSyncResult =
    { _, _, _, _ -> unsupported("syncMessageRead") }

private fun defaultMessageTimestampFactory(): () -> String = NowTimestamp

private fun defaultReadAtFactory(): () -> String = NowTimestampCopy

private fun defaultClientMessageIdFactory(): () -> String = RandomIdProvider

private fun defaultPrivateSavedContentIdempotencyKeyFactory(): () -> String = RandomIdProviderCopy

private fun defaultPersistPendingMediaBytes(): (String?, String, String?, ByteArray) -> String? =
    { _, _, _, _ -> unsupported("persistPendingMediaBytes") }

/**
 * The default preview prefetch does nothing.
 */
private fun defaultPrefetchPendingMediaPreview(): suspend (String?, String?) -> Unit = { _, _ -> }

/**
 * Without a supplied reader, retryFailedMedia fails when it tries to load stored bytes.
 */
private fun defaultReadPendingMediaBytes(): (String?) -> ByteArray? = { unsupported("readPendingMediaBytes") }

/**
 * The default delete does nothing, so cancelled and delivered attachments are kept unless a store
 * is supplied.
 */
private fun defaultDeletePendingMedia(): (String?) -> Unit = {}
