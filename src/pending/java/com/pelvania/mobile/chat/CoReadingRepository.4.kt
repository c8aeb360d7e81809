package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionContentResponse
import com.pelvania.mobile.auth.NativeCoReadingSession

/**
 * Content fetching is injected as a suspend function taking the auth snapshot and session id.
 */
class CoReadingRepository(
    private val getSessionContentCall: suspend (
        NativeAuthSessionSnapshot,
        String,
    ) -> NativeCoReadingCanonicalSessionContentResponse,
) {

    // Moves the session into recording: resumes a paused session, starts recording after a
    // countdown, or runs a countdown first and then starts recording.
    suspend fun startRecordingSession(
        coReadingSessionId: String,
        lineIndex: Int,
    ): NativeCoReadingSession {
        // A negative line index is rejected before any authentication or network work.
        require(lineIndex >= 0) { "lineIndex must be non-negative" }
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            var cached = ensureSessionCached(snapshot, normalizedSessionId)
            val content = cached.content ?: error("Co-reading content is unavailable.")
            // State precedence is the canonical control state, then the presentation control
            // state, then the canonical status, each trimmed and lowercased. If all three are
            // null, the else branch is taken.
            val normalizedState = cached.canonicalSession?.controlState?.trim()?.lowercase()
                ?: cached.presentationSession.controlState?.trim()?.lowercase()
                ?: cached.canonicalSession?.status?.trim()?.lowercase()

            // An already-recording session is returned from cache with no sync call, so repeated
            // starts are no-ops.
            val response = when (normalizedState) {
                "recording" -> return@withAuthenticatedSession cached.presentationSession
                "paused" -> invokeSyncControl(
                    snapshot = snapshot,
                    cachedSession = cached,
                    action = "resume_recording",
                    activeLineIndex = lineIndex,
                )
                "counting_down" -> invokeSyncControl(
                    snapshot = snapshot,
                    cachedSession = cached,
                    action = "start_recording",
                    activeLineIndex = lineIndex,
                )
                else -> {
                    // No line index is sent with the countdown; the requested line applies only
                    // once recording starts.
                    val countdownResponse = invokeSyncControl(
                        snapshot = snapshot,
                        cachedSession = cached,
                        action = "start_countdown",
                        activeLineIndex = null,
                    )
                    rememberSession(
                        snapshot = snapshot,
                        session = mapCanonicalSession(
                            canonicalSession = countdownResponse.session,
                            fullContent = content,
                            previousSession = cached.presentationSession,
                        ),
                        canonicalSession = countdownResponse.session,
                        content = content,
                    )
                    // Re-read the cache after storing the countdown result so that start_recording
                    // is sent against the session as the countdown left it, not the pre-countdown
                    // copy.
                    cached = ensureSessionCached(snapshot, normalizedSessionId)
                    if (cached.content == null) {
                        error("Co-reading content is unavailable.")
                    }
                    invokeSyncControl(
                        snapshot = snapshot,
                        cachedSession = cached,
                        action = "start_recording",
                        activeLineIndex = lineIndex,
                    )
                }
            }

            val nextContent = cached.content
            if (nextContent != null) {
                return@withAuthenticatedSession mapCanonicalSession(
                    canonicalSession = response.session,
                    fullContent = nextContent,
                    previousSession = cached.presentationSession,
                ).also { session ->
                    rememberSession(snapshot, session, response.session, nextContent)
                }
            }

            val fetchedContent = getSessionContentCall(snapshot, normalizedSessionId).content
            return@withAuthenticatedSession mapCanonicalSession(
                canonicalSession = response.session,
                fullContent = fetchedContent,
                previousSession = cached.presentationSession,
            ).also { session ->
                rememberSession(snapshot, session, response.session, fetchedContent)
            }
        }
    }

    // Starts the countdown; only an idle connected session may start one.
    suspend fun startCountdownSession(coReadingSessionId: String): NativeCoReadingSession {
        val normalizedSessionId = normalizeRequiredId(coReadingSessionId, "coReadingSessionId")
        return withAuthenticatedSession { snapshot ->
            val cached = ensureSessionCached(snapshot, normalizedSessionId)
            val normalizedState = cached.canonicalSession?.controlState?.trim()?.lowercase()
                ?: cached.presentationSession.controlState?.trim()?.lowercase()
                ?: cached.canonicalSession?.status?.trim()?.lowercase()

            // A session already counting down is returned from cache unchanged. Any state other
            // than connected_idle is rejected, including a null state.
            when (normalizedState) {
                "counting_down" -> return@withAuthenticatedSession cached.presentationSession
                "connected_idle" -> Unit
                else -> throw IllegalStateException("当前共读状态不能开始倒计时。")
            }

            val response = invokeSyncControl(
                snapshot = snapshot,
                cachedSession = cached,
                action = "start_countdown",
            )
            // When the cache holds no content, it is fetched so the response can still be mapped
            // and remembered.
            val contentForMapping = cached.content
                ?: getSessionContentCall(snapshot, normalizedSessionId).content
            return@withAuthenticatedSession mapCanonicalSession(
                canonicalSession = response.session,
                fullContent = contentForMapping,
                previousSession = cached.presentationSession,
            ).also { session ->
                rememberSession(snapshot, session, response.session, contentForMapping)
            }
        }
    }
}
