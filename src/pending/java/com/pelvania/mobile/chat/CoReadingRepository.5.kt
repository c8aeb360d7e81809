package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionContentResponse
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingSession

// This file shows part 5 of a larger class that syncs shared co-reading sessions.
// This part covers cancelling a countdown and the preview playback actions.
// Members used here that are declared in other parts:
//   suspend fun syncPassiveControlSession(coReadingSessionId: String, action: String, lineIndex: Int): NativeCoReadingSession
//   suspend fun invokeSyncControl(snapshot: NativeAuthSessionSnapshot, session: CachedSession, action: String, ...optional control arguments): NativeCoReadingCanonicalSessionMutationResponse
//   suspend fun ensureSessionCached(session: NativeAuthSessionSnapshot, sessionId: String): CachedSession
//   fun mapCanonicalSession(session: NativeCoReadingCanonicalSession, content: NativeCoReadingCanonicalFullContent?, session1: NativeCoReadingSession, ...optional list): NativeCoReadingSession
//   fun rememberSession(snapshot: NativeAuthSessionSnapshot, session: NativeCoReadingSession, canonicalSession: NativeCoReadingCanonicalSession, content: NativeCoReadingCanonicalFullContent?, ...optional argument)
//   suspend fun <T> withAuthenticatedSession(operation: suspend (NativeAuthSessionSnapshot) -> T): T
//   fun normalizeRequiredId(value: String, fieldName: String): String
//   class CachedSession
class CoReadingRepository(
    private val getSessionContentCall:
    suspend (NativeAuthSessionSnapshot, String) -> NativeCoReadingCanonicalSessionContentResponse,
    private val syncControlCanonicalCall:
    (suspend (NativeAuthSessionSnapshot, String, String, String, Int?, Double?, Int?, String?) -> NativeCoReadingCanonicalSessionMutationResponse)? = null
) {
    suspend fun cancelCountdownSession(coReadingSessionId: String): NativeCoReadingSession {
        val sessionId = normalizeRequiredId(coReadingSessionId, fieldName = "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            val cachedSession = ensureSessionCached(snapshot, sessionId)
            // Canonical control state wins, then the presentation state, then the canonical status.
            val controlState = cachedSession.canonicalSession
                ?.controlState
                ?.trim()
                ?.lowercase()
                ?: cachedSession.presentationSession
                    .controlState
                    ?.trim()
                    ?.lowercase()
                ?: cachedSession.canonicalSession
                    ?.status
                    ?.trim()
                    ?.lowercase()
            // Anything other than a countdown, including a null state, returns the cached
            // presentation session unchanged and sends no cancel request, so repeated cancels are
            // harmless.
            if (controlState != "counting_down") {
                return@withAuthenticatedSession cachedSession.presentationSession
            }
            val response = invokeSyncControl(snapshot, cachedSession, action = "cancel_countdown")
            // Cached content is reused. It is fetched only when null.
            val resolvedContent = cachedSession.content
                ?: getSessionContentCall(
                    snapshot,
                    sessionId
                ).content
            mapCanonicalSession(
                response.session,
                resolvedContent,
                cachedSession.presentationSession
            ).also { rememberSession(snapshot, it, response.session, resolvedContent) }
        }
    }

    suspend fun previewSession(
        coReadingSessionId: String,
        lineIndex: Int
    ): NativeCoReadingSession {
        // A negative lineIndex throws IllegalArgumentException before any authentication or
        // network call.
        require(lineIndex >= 0) { "lineIndex must be non-negative" }
        return syncPassiveControlSession(
            coReadingSessionId = coReadingSessionId,
            action = "preview",
            lineIndex = lineIndex
        )
    }

    suspend fun playPreviewSession(coReadingSessionId: String): NativeCoReadingSession =
        syncPreviewPlaybackSession(coReadingSessionId = coReadingSessionId, action = "play_preview")

    suspend fun pausePreviewSession(coReadingSessionId: String): NativeCoReadingSession =
        syncPreviewPlaybackSession(coReadingSessionId = coReadingSessionId, action = "pause_preview")

    suspend fun seekPreviewSession(
        coReadingSessionId: String,
        playbackOffsetMs: Int
    ): NativeCoReadingSession {
        // Zero is allowed and seeks to the start. A negative offset throws
        // IllegalArgumentException before any authentication or network call.
        require(playbackOffsetMs >= 0) { "playbackOffsetMs must be non-negative" }
        return syncPreviewPlaybackSession(
            coReadingSessionId = coReadingSessionId,
            action = "seek_preview",
            playbackOffsetMs = playbackOffsetMs
        )
    }

    /**
     * playPreviewSession and pausePreviewSession leave playbackOffsetMs null, and only seek sends
     * an offset.
     */
    private suspend fun syncPreviewPlaybackSession(
        coReadingSessionId: String,
        action: String,
        playbackOffsetMs: Int? = null
    ): NativeCoReadingSession {
        val sessionId = normalizeRequiredId(coReadingSessionId, fieldName = "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            val cachedSession = ensureSessionCached(snapshot, sessionId)
            // Throws IllegalStateException when no syncControlCanonicalCall was injected. This
            // runs after ensureSessionCached, so the session is cached even when the call fails.
            check(syncControlCanonicalCall != null) {
                "当前服务端尚未提供共读预览同步契约。"
            }

            // Canonical status wins; the presentation control state is the fallback.
            val status = cachedSession.canonicalSession
                ?.status
                ?.trim()
                ?.lowercase()
                ?: cachedSession.presentationSession
                    .controlState
                    ?.trim()
                    ?.lowercase()
            // Both spellings count as preview. The value is trimmed and lowercased, so " Preview "
            // matches too.
            val isPreviewing = status == "previewing" || status == "preview"

            // Unlike cancelCountdownSession, a session outside preview throws
            // IllegalStateException here rather than returning the cached state.
            check(isPreviewing) { "当前共读尚未进入预览。" }

            val response = invokeSyncControl(
                snapshot = snapshot,
                session = cachedSession,
                action = action,
                playbackOffsetMs = playbackOffsetMs
            )
            // Cached content is reused. It is fetched only when null, and then passed to
            // rememberSession with the new session.
            val resolvedContent = cachedSession.content
                ?: getSessionContentCall(
                    snapshot,
                    sessionId
                ).content
            // The result maps the server's session onto the previous presentation session and is
            // remembered before it is returned.
            mapCanonicalSession(
                response.session,
                resolvedContent,
                cachedSession.presentationSession
            ).also { rememberSession(snapshot, it, response.session, resolvedContent) }
        }
    }
}
