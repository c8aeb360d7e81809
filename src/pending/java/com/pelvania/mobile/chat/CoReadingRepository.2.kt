package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCardMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionContentResponse
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.auth.NativeCoReadingSnapshot
import java.util.concurrent.ConcurrentHashMap

class CoReadingRepository(
    internal val getSessionContentCall: suspend (
        NativeAuthSessionSnapshot,
        String
    ) -> NativeCoReadingCanonicalSessionContentResponse,
    private val refreshCardCall: suspend (
        NativeAuthSessionSnapshot,
        String,
        List<String>
    ) -> NativeCoReadingCanonicalCardMutationResponse,
    private val refreshCardCanonicalCall: (suspend (
        NativeAuthSessionSnapshot,
        String,
        List<String>,
        Int,
        String
    ) -> NativeCoReadingCanonicalCardMutationResponse)?
) {

    private val sessionCache: ConcurrentHashMap<ScopedSessionCacheKey, CachedSession> = ConcurrentHashMap()

    suspend fun refreshDraft(
        draftId: String,
        spaceId: String? = null
    ): NativeCoReadingSnapshot {
        // The id is normalized before authentication, so an invalid id fails early.
        val normalizedDraftId = normalizeRequiredId(draftId, "draftId")
        return withAuthenticatedSession { session ->
            val explicitSpaceId = resolveOptionalSpaceId(spaceId)
            val cachedSnapshot = cachedSnapshot(session, explicitSpaceId)
            // The cached card counts only when it belongs to this draft. Otherwise the revision
            // falls back to 0 and no poem ids are sent, e.g. identity "acct|d1|0|".
            val card = cachedSnapshot?.draftCard?.takeIf { it.draftId == normalizedDraftId }
            val importedPoemIds = listOfNotNull(card?.poemId)
            // The idempotency identity covers account, draft, card revision and imported poems,
            // so retries against the same card target reuse one key.
            val identity = "${session.accountId}|$normalizedDraftId|${card?.revision ?: 0}|${importedPoemIds.joinToString(",")}"
            // Without a canonical refresh call, the plain call runs instead, with no card revision
            // and no idempotency key.
            val refreshedSnapshot = refreshCardCanonicalCall?.let { refreshCardCanonical ->
                withStableCoReadingIdempotencyKey(
                    operation = "refresh-card",
                    identity = identity,
                    idempotencyKeyFactory = { "refresh-card:$identity" }
                ) { key ->
                    refreshCardCanonical(session, normalizedDraftId, importedPoemIds, card?.revision ?: 0, key)
                }
            } ?: refreshCardCall(session, normalizedDraftId, importedPoemIds)
            // An explicit space id wins over the card's, and a blank card space id counts as none.
            val effectiveSpaceId = (explicitSpaceId ?: card?.spaceId?.trim()?.takeIf { it.isNotEmpty() })
            val normalizedSnapshot = refreshedSnapshot.toLegacySnapshot(effectiveSpaceId)
            rememberSnapshot(session, normalizedSnapshot)
            normalizedSnapshot
        }
    }

    suspend fun startSolo(draftId: String, spaceId: String? = null): NativeCoReadingSession {
        return startCanonicalSession(
            draftId = draftId,
            category = CoReadingSessionCategory.SELF_READ.rawValue,
            spaceId = spaceId
        )
    }

    suspend fun startReadToPartner(
        draftId: String,
        spaceId: String? = null
    ): NativeCoReadingSession {
        return startCanonicalSession(
            draftId = draftId,
            category = CoReadingSessionCategory.READ_TO_PARTNER.rawValue,
            spaceId = spaceId
        )
    }

    suspend fun startTogether(
        draftId: String,
        spaceId: String? = null
    ): NativeCoReadingSession {
        return startCanonicalSession(
            draftId = draftId,
            category = CoReadingSessionCategory.TOGETHER_READ.rawValue,
            spaceId = spaceId
        )
    }

    suspend fun getSession(coReadingSessionId: String): NativeCoReadingSession {
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { session ->
            val content = getSessionContentCall(session, normalizedSessionId)
            val cached = sessionCache[sessionCacheKey(session, normalizedSessionId)]
            // The content call carries no segments, so they are carried over from the cached
            // session. The first fetch of a session yields an empty list.
            val presentationSession = mapCanonicalSession(
                content.session,
                content.content,
                segments = cached?.presentationSession?.segments ?: emptyList()
            )
            // The cached canonical card is passed back in so that refreshing content does not drop
            // it from the cache.
            rememberSession(
                session = session,
                presentationSession = presentationSession,
                sourceSession = content.session,
                content = content.content,
                canonicalCard = cached?.canonicalCard
            )
            presentationSession
        }
    }

    suspend fun getSessionByCallSession(callSessionId: String): NativeCoReadingSession {
        val normalizedCallSessionId = normalizeRequiredId(callSessionId, "callSessionId")
        return withAuthenticatedSession { session ->
            findSessionByCallSessionId(
                session = session,
                callSessionId = normalizedCallSessionId
            ) ?: error("当前 canonical 共读契约未提供按通话会话反查共读会话的接口。")
        }
    }

    suspend fun describeAudioArchivePlan(
        coReadingSessionId: String,
        startLineIndex: Int,
        endLineIndex: Int
    ): CoReadingAudioArchivePlan {
        require(startLineIndex >= 0) { "startLineIndex must be non-negative" }
        // Equal indices are accepted. The range is checked before authentication, so bad input
        // fails without a network call.
        require(endLineIndex >= startLineIndex) { "endLineIndex must be >= startLineIndex" }
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { session ->
            val cachedSession = ensureSessionCached(session, normalizedSessionId)
            // Content is fetched again when the cached session has none, and this fetched copy is
            // not stored here.
            val content = cachedSession.content ?: getSessionContentCall(session, normalizedSessionId).content
            CoReadingAudioArchivePlan(
                coReadingSessionId = normalizedSessionId,
                slices = buildAudioArchiveSlices(content, startLineIndex, endLineIndex)
            )
        }
    }
}
