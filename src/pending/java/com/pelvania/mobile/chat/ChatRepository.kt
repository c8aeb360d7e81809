package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

/**
 * Every network, storage and clock dependency is a constructor function with a default, so any one
 * of them can be replaced on its own.
 */
class ChatRepository(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = defaultCurrentSessionReader(),
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = defaultSessionSaver(),
    private val activeSpaceIdReader: () -> String = defaultActiveSpaceIdReader(),
    private val mirrorReader: () -> ChatMirrorSnapshot = defaultMirrorReader(),
    private val mirrorSaver: (ChatMirrorSnapshot) -> Unit = defaultMirrorSaver(),
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot? =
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
        String,
    ) -> ChatMessageItem = defaultSendTextCall(),
    private val createUploadIntentCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
        Long,
        String,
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
        Int,
        String,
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
    private val claimRealtimeEventsCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        List<String>,
        Int,
        Int,
    ) -> ChatRealtimeClaim = defaultClaimRealtimeEventsCall(),
    private val ackRealtimeEventsCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        List<String>,
    ) -> ChatRealtimeAck = defaultAckRealtimeEventsCall(),
    private val syncMessageReadCall: suspend (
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
        String,
        ByteArray,
    ) -> String? = defaultPersistPendingMediaBytes(),
    private val prefetchPendingMediaPreview: suspend (String?, String?) -> Unit =
        defaultPrefetchPendingMediaPreview(),
    private val readPendingMediaBytes: (String?) -> ByteArray? =
        defaultReadPendingMediaBytes(),
    private val deletePendingMedia: (String?) -> Unit = defaultDeletePendingMedia(),
    private val realtimeMerger: ChatRealtimeMerger = ChatRealtimeMerger(),
) {
    fun mirroredThreadId(): String? {
        // A blank or whitespace-only stored id counts as no mirrored thread.
        return mirrorReader().threadId.trim().takeIf { it.isNotEmpty() }
    }

    fun restoreMirroredThread(threadId: String): ChatThreadState? {
        val normalizedThreadId = normalizeThreadId(threadId)
        val mirror = mirrorReader()
        // Returns null when the saved mirror belongs to a different thread, so one thread's cached
        // messages are never shown under another. The stored id is compared as saved, without
        // trimming.
        if (mirror.threadId != normalizedThreadId) {
            return null
        }

        // Converted to a set so each message lookup is constant-time, and duplicate keys collapse.
        val hiddenKeys = mirror.hiddenMessageKeys.toSet()
        // Entries that parseMessageItem cannot turn into an item are dropped rather than failing
        // the whole restore.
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

        return ChatThreadState(
            threadId = normalizedThreadId,
            messageItems = messageItems,
            nextCursor = mirror.nextCursor?.trim()?.takeIf { it.isNotEmpty() },
        )
    }
}

private const val DEFAULT_HISTORY_LIMIT = 50
private const val DEFAULT_HISTORY_ORDER = "desc"
private const val DEFAULT_REALTIME_LIMIT = 25
private const val DEFAULT_REALTIME_LEASE_TTL_SEC = 30
private const val IMAGE_UPLOAD_MAX_DIMENSION_PX = 1600
private const val IMAGE_UPLOAD_JPEG_QUALITY = 82
/**
 * Public so callers can see the size above which images are re-encoded (about 2.2 MB).
 */
const val IMAGE_UPLOAD_OPTIMIZE_THRESHOLD_BYTES = 2_200_000
private const val MEDIA_UPLOAD_MAX_ATTEMPTS = 3
private const val MEDIA_UPLOAD_RETRY_DELAY_MS = 800L
/**
 * The whole-call limit of 240 s is longer than the 180 s write or read limits, so a slow stage
 * hits its own limit first.
 */
private const val MEDIA_UPLOAD_CALL_TIMEOUT_MS = 240_000L
private const val MEDIA_UPLOAD_CONNECT_TIMEOUT_MS = 30_000L
private const val MEDIA_UPLOAD_WRITE_TIMEOUT_MS = 180_000L
private const val MEDIA_UPLOAD_READ_TIMEOUT_MS = 180_000L
/**
 * With DEFAULT_HISTORY_LIMIT per page, 20 pages reach at most 1,000 messages.
 */
private const val EXACT_MESSAGE_HISTORY_MAX_PAGES = 20
/**
 * Only timeouts, rate limiting and these server errors are retried; any other failure status ends
 * the upload.
 */
private val RETRYABLE_MEDIA_UPLOAD_STATUS_CODES = setOf(408, 429, 500, 502, 503, 504)
internal val REALTIME_TOPICS = listOf("decision_wheel.animation_ready", "message.read", "message.recalled")
private const val DEFAULT_READ_SURFACE = "app-chat"
