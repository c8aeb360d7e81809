package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCallLink
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCard
import com.pelvania.mobile.auth.NativeCoReadingCanonicalFullContent
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSession
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionContentResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalTakeMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.auth.NativeCoReadingSnapshot
import com.pelvania.mobile.auth.nativeSessionScope
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap

class CoReadingRepository(
    internal val getSessionContentCall: suspend (session: NativeAuthSessionSnapshot, sessionId: String) -> NativeCoReadingCanonicalSessionContentResponse,
    private val createTakeCanonicalCall: (suspend (
        session: NativeAuthSessionSnapshot,
        sessionId: String,
        contentRevisionId: String,
        lineFingerprint: String,
        lineStartIndex: Int,
        lineEndIndex: Int,
        durationMs: Int,
        mediaKey: String,
        idempotencyKey: String?,
    ) -> NativeCoReadingCanonicalTakeMutationResponse)? = null,
) {
    private val snapshotCache = LinkedHashMap<ScopedSnapshotCacheKey, NativeCoReadingSnapshot>()
    /**
     * Reads happen outside the lock. Writes go through the synchronized rememberSession, so the
     * merge with the previous entry is atomic among writers.
     */
    private val sessionCache = ConcurrentHashMap<ScopedSessionCacheKey, CachedSession>()

    suspend fun registerCompletedClipTakes(
        coReadingSessionId: String,
        startLineIndex: Int,
        endLineIndex: Int,
        mediaKey: String,
        durationMs: Int?,
    ) {
        // Both bounds are inclusive line indices, so start == end is a single line.
        require(startLineIndex >= 0) { "startLineIndex must be non-negative" }
        require(endLineIndex >= startLineIndex) { "endLineIndex must be >= startLineIndex" }
        val sessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        val normalizedMediaKey = normalizeRequiredId(mediaKey, "mediaKey")
        return withAuthenticatedSession { session ->
            val cached = ensureSessionCached(session, sessionId)
            // Hydration can still leave content null, so it is fetched directly in that case.
            val content = cached.content ?: getSessionContentCall(session, sessionId).content
            val coveredSegments = coveredSegmentsForRange(content, startLineIndex, endLineIndex)
            // A range that covers no segment fails here, before anything is submitted.
            check(coveredSegments.isNotEmpty()) { "Co-reading content segments are unavailable." }
            val durationBySegmentId = buildPerSegmentDurations(
                content = content,
                coveredSegments = coveredSegments,
                totalDurationMs = durationMs ?: 0,
            )
            val offsetBySegmentId = content.timeline.associate { entry -> entry.segmentId to entry.offsetMs }

            var latestCanonicalSession = cached.canonicalSession
            // Resolved before the loop, so a missing take call fails before any segment is
            // submitted.
            val submitTake = createTakeCanonicalCall
                ?: error("当前服务端尚未提供 canonical 共读 take 契约。")
            coveredSegments.forEach { segment ->
                val resolvedDurationMs = durationBySegmentId[segment.id]
                    ?: durationMs?.takeIf { it > 0 }
                    ?: throw IllegalArgumentException("durationMs must be positive for a co-reading take")
                // Segments absent from the timeline use offset 0.
                val offsetMs = offsetBySegmentId[segment.id] ?: 0
                // The key joins every input that makes a take distinct, so resending the same clip
                // over the same segment produces the same string.
                val idempotencyKey = "$sessionId|${segment.id}|$normalizedMediaKey|$resolvedDurationMs|$offsetMs"
                val response = withStableCoReadingIdempotencyKey(
                    operation = "take",
                    scopedOperationKey = idempotencyKey,
                    keyFactory = { takeResponseKeyFactory(idempotencyKey) },
                ) { resolvedIdempotencyKey ->
                    takeResponseOperation(
                        submitTake = submitTake,
                        session = session,
                        sessionId = sessionId,
                        segment = segment,
                        mediaKey = normalizedMediaKey,
                        durationMs = resolvedDurationMs,
                        offsetBySegmentId = offsetBySegmentId,
                        latestCanonicalSession = latestCanonicalSession,
                        idempotencyKey = resolvedIdempotencyKey,
                    )
                }
                // Each response's session carries into the next segment's submission, so later
                // takes go out against the state returned by earlier ones.
                latestCanonicalSession = response.session
            }

            // The reference check skips the cache rewrite when no response replaced the cached
            // canonical object.
            if (latestCanonicalSession != null && latestCanonicalSession !== cached.canonicalSession) {
                rememberSession(
                    authSession = session,
                    presentationSession = cached.presentationSession,
                    canonicalSession = latestCanonicalSession,
                    content = content,
                )
            }
        }
    }

    private suspend fun startCanonicalSession(
        draftId: String,
        mode: String,
        spaceId: String?,
        expectedAuthScopeKey: String? = null,
        idempotencyIdentity: String = "$draftId|$mode",
        idempotencyKeyFactory: (() -> String)? = null,
    ): NativeCoReadingSession {
        val normalizedDraftId = normalizeRequiredId(draftId, "draftId")
        return withAuthenticatedSession { session ->
            startCanonicalSessionOperation(
                session = session,
                expectedAuthScopeKey = expectedAuthScopeKey,
                idempotencyIdentity = idempotencyIdentity,
                normalizedDraftId = normalizedDraftId,
                mode = mode,
                spaceId = spaceId,
                idempotencyKeyFactory = idempotencyKeyFactory,
            )
        }
    }

    internal fun canonicalPresentationHint(
        canonicalSession: NativeCoReadingCanonicalSession,
        actorAccountId: String?,
        spaceId: String?,
        mode: String?,
    ): NativeCoReadingSession? {
        // A hint is needed only when the canonical session lacks actor, space or mode. If all
        // three are present, this returns null.
        if (
            canonicalSession.actorAccountId.isNotBlank()
            && canonicalSession.spaceId.isNotBlank()
            && canonicalSession.mode.isNotBlank()
        ) {
            return null
        }
        return NativeCoReadingSession(
            id = canonicalSession.id,
            spaceId = spaceId ?: "",
            actorAccountId = actorAccountId,
            mode = mode,
            status = canonicalSession.status,
            draftTitle = "",
            totalDurationMs = 0,
            presentationMode = "",
            emotionTone = "",
            segments = emptyList(),
            cursorLineIndex = canonicalSession.cursorLineIndex,
            callSessionId = canonicalSession.callSessionId,
            callSession = canonicalSession.callSessionId?.let(::NativeCoReadingCallLink),
            createdAt = canonicalSession.createdAt,
            updatedAt = canonicalSession.updatedAt,
        )
    }

    private fun sessionCacheKey(
        session: NativeAuthSessionSnapshot,
        sessionId: String,
    ): ScopedSessionCacheKey {
        // Keys are scoped per auth session, so different accounts never share entries.
        return ScopedSessionCacheKey(
            stableKey = nativeSessionScope(session).stableKey,
            sessionId = sessionId,
        )
    }

    private suspend fun ensureSessionCached(
        session: NativeAuthSessionSnapshot,
        sessionId: String,
    ): CachedSession {
        val cacheKey = sessionCacheKey(session, sessionId)
        val cached = sessionCache[cacheKey]
        // An entry without content counts as a miss and is hydrated again.
        if (cached?.content != null) {
            return cached
        }

        val canonicalResponse = getSessionContentCall(session, sessionId)
        // The cache key comes from the mapped session's id, so a mismatched response would be
        // stored under another session.
        require(canonicalResponse.session.id == sessionId) {
            "Canonical co-reading hydration returned a different session."
        }
        rememberSession(
            session,
            mapCanonicalSession(
                canonicalSession = canonicalResponse.session,
                content = canonicalResponse.content,
                previous = cached?.presentationSession,
                segments = cached?.presentationSession?.segments.orEmpty(),
            ),
            canonicalSession = canonicalResponse.session,
            content = canonicalResponse.content,
            canonicalCard = cached?.canonicalCard,
        )
        // The entry is read back after rememberSession, which merges with any previous entry.
        return sessionCache[cacheKey] ?: error("Co-reading session is unavailable.")
    }

    private fun findSessionByCallSessionId(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
    ): NativeCoReadingSession? {
        val stableKey = nativeSessionScope(session).stableKey
        // Only sessions in the caller's auth scope are searched. If several share the call id, the
        // most recently updated one wins.
        return sessionCache.entries
            .asSequence()
            .filter { (key, _) -> key.stableKey == stableKey }
            .map { (_, cached) -> cached.presentationSession }
            .mapNotNull { presentation -> presentation.takeIf { it.callSessionId == callSessionId } }
            .maxByOrNull { it.updatedAt }
    }

    @Synchronized
    private fun cachedSnapshot(
        session: NativeAuthSessionSnapshot,
        spaceId: String?,
    ): NativeCoReadingSnapshot? =
        snapshotCache[
            ScopedSnapshotCacheKey(
                stableKey = nativeSessionScope(session).stableKey,
                spaceId = spaceId?.trim().orEmpty(),
            )
        ]

    @Synchronized
    internal fun rememberSnapshot(
        session: NativeAuthSessionSnapshot,
        snapshot: NativeCoReadingSnapshot,
    ) {
        snapshotCache[
            ScopedSnapshotCacheKey(
                stableKey = nativeSessionScope(session).stableKey,
                spaceId = snapshot.spaceId.trim(),
            )
        ] = snapshot
        // Keep at most 16 snapshots, dropping the oldest insertions first.
        while (snapshotCache.size > 16) {
            // Entries are kept in insertion order, and re-putting an existing key does not move
            // it. A 17th distinct key evicts the first one inserted, even if that one was
            // refreshed later.
            val oldestKey = snapshotCache.keys.firstOrNull() ?: break
            snapshotCache.remove(oldestKey)
        }
    }

    @Synchronized
    internal fun rememberSession(
        authSession: NativeAuthSessionSnapshot,
        presentationSession: NativeCoReadingSession,
        canonicalSession: NativeCoReadingCanonicalSession? = null,
        content: NativeCoReadingCanonicalFullContent? = null,
        canonicalCard: NativeCoReadingCanonicalCard? = null,
    ) {
        val cacheKey = sessionCacheKey(authSession, presentationSession.id)
        val previous = sessionCache[cacheKey]
        // Null arguments keep the previous values, so this call cannot clear a field.
        sessionCache[cacheKey] = CachedSession(
            presentationSession = presentationSession,
            canonicalSession = canonicalSession ?: previous?.canonicalSession,
            content = content ?: previous?.content,
            canonicalCard = canonicalCard ?: previous?.canonicalCard,
        )
    }

}
