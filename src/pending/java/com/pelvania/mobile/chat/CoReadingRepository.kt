package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCardMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCompleteResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionContentResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalTakeMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.auth.NativeCoReadingSnapshot
import java.util.concurrent.ConcurrentHashMap

/**
 * Every backend call is injected as a lambda whose default delegates to the shared Native*
 * helpers. The nullable canonical calls default to null, and their presence turns on the canonical
 * capability flags below.
 */
class CoReadingRepository internal constructor(
    private val currentSessionReader: () -> NativeAuthSessionSnapshot? = {
        NativeAuthSessionUtils.loadCurrentSession()
    },
    private val sessionSaver: (NativeAuthSessionSnapshot) -> Unit = { session ->
        NativeAuthSessionUtils.saveCurrentSession(session)
    },
    private val currentSpaceIdReader: () -> String? = {
        NativeSpaceSessionUtils.loadCurrentSpaceId()
    },
    private val refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot = { session ->
        NativeSingleChatService.refreshSession(session)
    },
    private val createCardCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String
    ) -> NativeCoReadingCanonicalCardMutationResponse = { session, idempotencyKey, payloadJson ->
        NativeSingleChatService.createCoReadingCanonicalCard(session, idempotencyKey, payloadJson)
    },
    private val createCardCanonicalCall: (suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String
    ) -> NativeCoReadingCanonicalCardMutationResponse)? = null,
    private val refreshCardCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        List<String>
    ) -> NativeCoReadingCanonicalCardMutationResponse = { session, cardId, seedObjectIds ->
        NativeSingleChatService.refreshCoReadingCanonicalCard(
            session = session,
            cardId = cardId,
            seedObjectIds = seedObjectIds
        )
    },
    private val createSessionCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String
    ) -> NativeCoReadingCanonicalSessionMutationResponse = { session, cardId, idempotencyKey ->
        NativeSingleChatService.createCoReadingCanonicalSession(session, cardId, idempotencyKey)
    },
    private val createSessionCanonicalCall: (suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String
    ) -> NativeCoReadingCanonicalSessionMutationResponse)? = null,
    private val getSessionContentCall: suspend (
        NativeAuthSessionSnapshot,
        String
    ) -> NativeCoReadingCanonicalSessionContentResponse = { session, sessionId ->
        NativeSingleChatService.getCoReadingCanonicalSessionContent(session, sessionId)
    },
    private val createUploadIntentCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
        Long,
        String
    ) -> ChatMediaUploadIntent = { session, filename, mime, fileSha256, sizeBytes, purpose ->
        NativeMediaService.createUploadIntent(
            session = session,
            filename = filename,
            mime = mime,
            fileSha256 = fileSha256,
            sizeBytes = sizeBytes,
            purpose = purpose
        )
    },
    private val createUploadIntentWithIdempotencyCall: (suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
        Long,
        String,
        String
    ) -> ChatMediaUploadIntent)? = null,
    private val uploadMediaBytesCall: suspend (
        String,
        ByteArray,
        Map<String, String>,
        String
    ) -> Unit = { uploadUrl, bytes, headers, mime ->
        NativeMediaService.uploadMediaBytes(uploadUrl, bytes, headers, mime)
    },
    private val completeUploadIntentCall: suspend (NativeAuthSessionSnapshot, String) -> Unit = { session, uploadIntentId ->
        NativeMediaService.completeUploadIntent(session, uploadIntentId)
    },
    private val refreshCardCanonicalCall: (
        suspend (
            NativeAuthSessionSnapshot,
            String,
            List<String>,
            Int,
            String
        ) -> NativeCoReadingCanonicalCardMutationResponse
    )? = null,
    private val createTakeCanonicalCall: (
        suspend (
            NativeAuthSessionSnapshot,
            String,
            String,
            String,
            Int,
            Int,
            Int,
            String,
            String
        ) -> NativeCoReadingCanonicalTakeMutationResponse
    )? = null,
    private val syncControlCanonicalCall: (
        suspend (
            NativeAuthSessionSnapshot,
            String,
            String,
            String,
            Int,
            Double,
            Int,
            String
        ) -> NativeCoReadingCanonicalSessionMutationResponse
    )? = null,
    private val completeSessionCanonicalCall: (
        suspend (
            NativeAuthSessionSnapshot,
            String,
            String?,
            String?,
            Int,
            Int,
            String
        ) -> NativeCoReadingCanonicalCompleteResponse
    )? = null,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    // Access-ordered so the least recently used snapshot can be evicted first.
    private val snapshotCache = LinkedHashMap<ScopedSnapshotCacheKey, NativeCoReadingSnapshot>(16, 0.75f, true)
    private val sessionCache = ConcurrentHashMap<ScopedSessionCacheKey, CachedSession>()
    private val pendingIdempotencyKeys = ConcurrentHashMap<String, PendingIdempotencyKey>()

    // Both capability flags depend only on syncControlCanonicalCall being supplied, not on the
    // take or refresh calls.
    val supportsCanonicalTakeRestart: Boolean get() = syncControlCanonicalCall != null
    val supportsCanonicalControl: Boolean get() = syncControlCanonicalCall != null

    // Re-read on every access; a blank or whitespace-only account id reads as null.
    val currentAccountId: String?
        get() = currentSessionReader()?.accountId?.trim()?.takeIf { it.isNotEmpty() }

    // Re-read on every access; a blank space id reads as null.
    val currentSpaceId: String?
        get() = currentSpaceIdReader()?.trim()?.takeIf { it.isNotEmpty() }

    fun supportsContentSwitch(session: NativeCoReadingSession): Boolean {
        // With neither canonical control nor canonical refresh supplied, content switching is
        // always allowed; once either is present, the checks below decide.
        if (syncControlCanonicalCall == null && refreshCardCanonicalCall == null) return true
        // Without a current auth session there is no cache key to look up, so switching is
        // refused.
        val currentSession = currentSessionReader() ?: return false
        // The cached card state is trimmed and lowercased before matching
        // CANONICAL_REFRESHABLE_CARD_STATES; a session missing from the cache yields null and so
        // is not switchable.
        val cardState = sessionCache[sessionCacheKey(currentSession, session.id)]?.canonicalCard?.state?.trim()?.lowercase()
        return refreshCardCanonicalCall != null &&
            (isSoloCoReadingSessionMode(session.mode) || isTogetherCoReadingSessionMode(session.mode)) &&
            cardState in CANONICAL_REFRESHABLE_CARD_STATES
    }

    suspend fun loadSnapshot(spaceId: String? = null): NativeCoReadingSnapshot {
        val resolvedSpaceId = requireSpaceId(spaceId)
        // On a cache miss an empty snapshot for the space is built and remembered, so later loads
        // in the same scope get that instance back.
        return withAuthenticatedSession { session ->
            cachedSnapshot(session, resolvedSpaceId)
                ?: NativeCoReadingSnapshot(resolvedSpaceId).also { rememberSnapshot(session, it) }
        }
    }

    suspend fun createDraft(
        spaceId: String? = null,
        entrySource: CoReadingEntrySource = CoReadingEntrySource.DUAL_CHAT_FUNCTION
    ): NativeCoReadingSnapshot {
        // Drafts started from a chat suggestion are rejected with IllegalArgumentException before
        // any session or space lookup.
        require(entrySource != CoReadingEntrySource.CHAT_SUGGESTION) {
            "\u5171\u8bfb\u53ea\u80fd\u4ece\u804a\u5929\u8f93\u5165\u6846\u53f3\u4fa7\u7684\u52a0\u53f7\u83dc\u5355\u53d1\u8d77\u3002"
        }
        return withAuthenticatedSession { session ->
            val resolvedSpaceId = requireSpaceId(spaceId)
            val snapshot = cachedSnapshot(session, resolvedSpaceId) ?: NativeCoReadingSnapshot(resolvedSpaceId)
            // The snapshot is remembered again even on a cache hit.
            rememberSnapshot(session, snapshot)
            snapshot
        }
    }

    companion object {
        private const val DEFAULT_UPLOAD_PURPOSE = "co-reading-take"
        private const val MAX_SCOPED_SNAPSHOTS = 16
        /**
         * 15 * 60 * 1000 = 900,000 ms, i.e. fifteen minutes.
         */
        private const val PENDING_IDEMPOTENCY_KEY_RETENTION_MS = 15 * 60 * 1000L
        /**
         * Kept lowercase because card states are lowercased before they are compared with this
         * set.
         */
        private val CANONICAL_REFRESHABLE_CARD_STATES = setOf("selecting_content", "session_started")
    }
}
