package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalCompleteResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionContentResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingSession

/**
 * Server calls are injected. Completion and control contracts may be absent, and each use throws
 * IllegalStateException then. Content fetching is always required.
 */
internal class CoReadingRepository(
    private val completeSessionCanonicalCall: (suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String,
        Int?,
        Int?,
        String?
    ) -> NativeCoReadingCanonicalCompleteResponse)? = null,
    private val syncControlCanonicalCall: (suspend (
        NativeAuthSessionSnapshot,
        String,
        String,
        String?,
        Int?,
        Double?,
        Int?,
        String?
    ) -> NativeCoReadingCanonicalSessionMutationResponse)? = null,
    private val getSessionContentCall: suspend (
        NativeAuthSessionSnapshot,
        String
    ) -> NativeCoReadingCanonicalSessionContentResponse,
) {
    suspend fun discardSession(coReadingSessionId: String): NativeCoReadingSession {
        // The id is normalized once, and every later lookup, call and key uses the normalized
        // form.
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { session ->
            val currentSession = ensureSessionCached(session, normalizedSessionId)
            // The completion contract is optional. Discarding throws here only after the session
            // has already been ensured in the cache.
            val activeCompleteSessionCanonicalCall = completeSessionCanonicalCall
                ?: throw IllegalStateException("当前服务端尚未提供 canonical 共读完成契约。")
            val expectedRevision = expectedCanonicalSessionRevision(currentSession.canonicalSession)
            val payload = withStableCoReadingIdempotencyKey(
                namespace = "discard",
                identity = "${session.accountId}|${normalizedSessionId}|${expectedRevision}",
                fallbackKey = {
                    deterministicCoReadingIdempotencyKey(
                        "discard",
                        "${session.accountId}|${normalizedSessionId}|${expectedRevision}",
                    )
                },
            ) { key ->
                activeCompleteSessionCanonicalCall(
                    session,
                    normalizedSessionId,
                    "discard",
                    key,
                    expectedRevision,
                    null,
                    null,
                )
            }
            // Cached content is reused. The content endpoint is only called when the cache has
            // none.
            val canonicalContent =
                currentSession.content ?: getSessionContentCall(session, normalizedSessionId).content
            val mappedSession = mapCanonicalSession(
                session = payload.session,
                content = canonicalContent,
                presentationSession = currentSession.presentationSession,
            )
            // Storing the returned canonical session means the next mutation derives its expected
            // revision from this response rather than the stale one.
            rememberSession(
                session = session,
                mappedSession = mappedSession,
                canonicalSession = payload.session,
                canonicalContent = canonicalContent,
            )
            mappedSession
        }
    }

    suspend fun failSession(coReadingSessionId: String): NativeCoReadingSession {
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { session ->
            val currentSession = ensureSessionCached(session, normalizedSessionId)
            val response =
                invokeSyncControl(session = session, cached = currentSession, canonicalAction = "fail")
            val canonicalContent =
                currentSession.content ?: getSessionContentCall(session, normalizedSessionId).content
            val mappedSession = mapCanonicalSession(
                session = response.session,
                content = canonicalContent,
                presentationSession = currentSession.presentationSession,
                list = emptyList(),
            )
            rememberSession(
                session = session,
                mappedSession = mappedSession,
                canonicalSession = response.session,
                canonicalContent = canonicalContent,
            )
            mappedSession
        }
    }

    private suspend fun syncPassiveControlSession(
        coReadingSessionId: String,
        action: String,
        lineIndex: Int,
    ): NativeCoReadingSession {
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { session ->
            val currentSession = ensureSessionCached(session, normalizedSessionId)
            // "preview" and "sent" are both synced as finish_recording; other actions pass through unchanged.
            val shouldFinishRecording = when (action.trim().lowercase()) {
                "preview", "sent" -> true
                else -> false
            }
            // Only the comparison is trimmed and lowercased. Unmapped actions are sent exactly as
            // given.
            val resolvedAction = if (shouldFinishRecording) "finish_recording" else action
            val response = invokeSyncControl(
                session = session,
                cached = currentSession,
                canonicalAction = resolvedAction,
                lineIndex = lineIndex,
            )
            val canonicalContent =
                currentSession.content ?: getSessionContentCall(session, normalizedSessionId).content
            val mappedSession = mapCanonicalSession(
                session = response.session,
                content = canonicalContent,
                presentationSession = currentSession.presentationSession,
            )
            rememberSession(
                session = session,
                mappedSession = mappedSession,
                canonicalSession = response.session,
                canonicalContent = canonicalContent,
            )
            mappedSession
        }
    }

    private suspend fun invokeSyncControl(
        session: NativeAuthSessionSnapshot,
        cached: CachedSession,
        canonicalAction: String,
        lineIndex: Int? = null,
        cursorSegmentId: String? = null,
        playbackOffsetMs: Int? = null,
        speed: Double? = null,
        expectedRevisionOverride: Int? = null,
    ): NativeCoReadingCanonicalSessionMutationResponse {
        val activeCanonicalCall = syncControlCanonicalCall
            ?: throw IllegalStateException("当前服务端尚未提供 canonical 共读控制契约。")
        // Without an explicit cursor, the segment at lineIndex in sorted order is used.
        val resolvedCursorSegmentId = cursorSegmentId ?: lineIndex
            ?.let { index ->
                cached.content?.segments?.sortedBy { it.startLineIndex }
                    ?.getOrNull(index)
                    ?.id
            }
        // An explicit revision override wins over the one derived from the cached canonical
        // session.
        val expectedRevision = expectedRevisionOverride ?: expectedCanonicalSessionRevision(cached.canonicalSession)
        // The idempotency identity joins presentation id, action, cursor segment, offset, speed
        // and revision. Absent values become empty fields, so fail at revision 3 with nothing else
        // set gives "p1|fail||||3" for presentation id "p1". An identical retry reuses the key,
        // and any change in the fields yields a new one.
        val identity = listOf(
            cached.presentationSession.id,
            canonicalAction,
            resolvedCursorSegmentId ?: "",
            playbackOffsetMs?.toString() ?: "",
            speed?.toString() ?: "",
            expectedRevision,
        ).joinToString("|")
        return withStableCoReadingIdempotencyKey(
            namespace = "control",
            identity = identity,
            fallbackKey = { deterministicCoReadingIdempotencyKey("control", identity) },
        ) { key ->
            activeCanonicalCall(
                session,
                cached.presentationSession.id,
                canonicalAction,
                resolvedCursorSegmentId,
                playbackOffsetMs,
                speed,
                expectedRevision,
                key,
            )
        }
    }

    /**
     * Appending here also syncs a "pause" control action.
     */
    suspend fun appendSegment(
        coReadingSessionId: String,
        startLineIndex: Int,
        endLineIndex: Int,
        durationMs: Int,
        mimeType: String,
        audioBase64: String,
        fileName: String? = null
    ): NativeCoReadingSession =
        appendSegmentInternal(
            coReadingSessionId = coReadingSessionId,
            startLineIndex = startLineIndex,
            endLineIndex = endLineIndex,
            durationMs = durationMs,
            mimeType = mimeType,
            audioBase64 = audioBase64,
            fileName = fileName,
            controlAction = "pause",
        )

    /**
     * Same append, but no control action is synced afterwards.
     */
    suspend fun appendSegmentWithoutControlSync(
        coReadingSessionId: String,
        startLineIndex: Int,
        endLineIndex: Int,
        durationMs: Int,
        mimeType: String,
        audioBase64: String,
        fileName: String? = null
    ): NativeCoReadingSession =
        appendSegmentInternal(
            coReadingSessionId = coReadingSessionId,
            startLineIndex = startLineIndex,
            endLineIndex = endLineIndex,
            durationMs = durationMs,
            mimeType = mimeType,
            audioBase64 = audioBase64,
            fileName = fileName,
            controlAction = null,
        )

}
