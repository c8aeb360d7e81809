package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionContentResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.auth.nativeSessionScope

/**
 * syncControlCanonicalCall may be null. Then restartTakeSession falls back to a local "paused"
 * control state instead of the server status.
 */
class CoReadingRepository(
    private val getSessionContentCall: suspend (
        NativeAuthSessionSnapshot,
        String,
    ) -> NativeCoReadingCanonicalSessionContentResponse,
    private val syncControlCanonicalCall: (
        suspend (
            NativeAuthSessionSnapshot,
            String,
            String,
            String,
            Int?,
            Double?,
            Int?,
            String?,
        ) -> NativeCoReadingCanonicalSessionMutationResponse
    )?,
) {
    suspend fun rewindSession(
        coReadingSessionId: String,
        lineIndex: Int,
    ): NativeCoReadingSession {
        require(lineIndex >= 0) { "lineIndex must be non-negative" }
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            val session = ensureSessionCached(snapshot, normalizedSessionId)
            // Rewind needs content that is already cached, unlike resume and restart, which fetch
            // it. The check runs before invokeSyncControl, so missing content throws before any
            // sync-control call.
            val content = checkNotNull(session.content) { "Co-reading content is unavailable." }
            val response = invokeSyncControl(snapshot, session, "rewind_to_segment", lineIndex)
            val mapped = mapCanonicalSession(response.session, content, session.presentationSession)
            rememberSession(snapshot, mapped, response.session, content)
            mapped
        }
    }

    suspend fun restartTakeSession(
        coReadingSessionId: String,
        expectedRevision: Int? = null,
    ): NativeCoReadingSession {
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            val session = ensureSessionCached(snapshot, normalizedSessionId)
            val response = invokeSyncControl(
                snapshot,
                session,
                "restart_take",
                revision = expectedRevision,
            )
            // Content is fetched only when the cache lacks it, and only after the restart_take
            // call has returned.
            val content = session.content
                ?: getSessionContentCall(snapshot, normalizedSessionId).content
            val mapped = mapCanonicalSession(
                response.session,
                content,
                session.presentationSession,
                emptyList(),
            )
            // A restarted take starts with no recorded segments; without canonical sync the
            // session falls back to a paused state.
            val controlState = if (syncControlCanonicalCall != null) {
                // A blank mapped state falls through to the server status. If that is also null or
                // blank, the state becomes "counting_down".
                mapped.controlState?.ifBlank { response.session.status }
                    ?: response.session.status?.takeIf { it.isNotBlank() }
                    ?: "counting_down"
            } else {
                mapped.controlState?.ifBlank { "paused" } ?: "paused"
            }
            // Index 0 and empty segments are forced here, whatever the mapped session reports.
            val restarted = mapped.copy(
                currentLineIndex = 0,
                segments = emptyList(),
                controlState = controlState,
            )
            // The restarted copy is cached, not the raw mapping, so later calls see index 0 and no
            // segments.
            rememberSession(snapshot, restarted, response.session, content)
            restarted
        }
    }

    suspend fun startFreshTogetherSession(previousSessionId: String): NativeCoReadingSession {
        val normalizedSessionId = normalizeRequiredId(previousSessionId, "previousSessionId")
        return withAuthenticatedSession { snapshot ->
            val session = ensureSessionCached(snapshot, normalizedSessionId)
            // The card id is trimmed, and a blank one throws before any new session is started.
            val cardId = session.canonicalSession?.cardId?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw IllegalStateException("\u5f53\u524d\u5171\u8bfb\u4f1a\u8bdd\u7f3a\u5c11\u9009\u6587\u5361\u6807\u8bc6\uff0c\u65e0\u6cd5\u7ee7\u7eed\u5f55\u5236\u3002")
            // The key joins the previous session id and card, e.g. "fresh-together|s1|c9". The
            // same pair always yields the same key.
            startCanonicalSession(
                cardId,
                CoReadingSessionCategory.TOGETHER_READ.rawValue,
                session.presentationSession.spaceId,
                snapshot.nativeSessionScope().stableKey,
                "fresh-together|$normalizedSessionId|$cardId",
                { normalizeRequiredId(normalizedSessionId, "previousSessionId") },
            )
        }
    }

    suspend fun resumeSession(
        coReadingSessionId: String,
        lineIndex: Int,
    ): NativeCoReadingSession {
        require(lineIndex >= 0) { "lineIndex must be non-negative" }
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            val session = ensureSessionCached(snapshot, normalizedSessionId)
            val response = invokeSyncControl(snapshot, session, "resume_recording", lineIndex)
            val content = session.content
                ?: getSessionContentCall(snapshot, normalizedSessionId).content
            val mapped = mapCanonicalSession(response.session, content, session.presentationSession)
            rememberSession(snapshot, mapped, response.session, content)
            mapped
        }
    }
}
