package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCallSession

class NativeCallRepository(
    private val acceptCall: suspend (NativeAuthSessionSnapshot, String) -> NativeCallSession,
    private val joinCall: suspend (NativeAuthSessionSnapshot, String) -> NativeCallSession,
    private val stateReader: () -> NativeCallState? = { null },
    private val startForegroundCall: () -> Unit = {},
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    /**
     * Accepts an incoming call, joins the RTC room and stores the connecting state.
     * The server session is cleaned up whenever the operation goes stale or a step fails.
     */
    suspend fun accept(
        session: NativeAuthSessionSnapshot,
        callSessionId: String? = null,
        canonicalVersion: Long? = null,
        expectedAuthSessionId: String? = null,
    ): NativeCallState {
        val authScopeFingerprint = requireAuthScopeFingerprint(session)
        val targetCallSessionId = normalizeCallSessionId(callSessionId ?: stateReader()?.callSessionId)
        val expectedAuthScopeId = expectedAuthSessionId?.trim()?.takeIf { it.isNotEmpty() }
        // Null means no operation could begin. The current state is returned without contacting
        // the server.
        val operation = beginIncomingLifecycleOperation(
            callSessionId = targetCallSessionId,
            accountId = session.accountId.trim(),
            authSessionId = expectedAuthScopeId,
            authScopeFingerprint = authScopeFingerprint,
        ) ?: return currentStateOrIdle()
        val operationGeneration = operation.generation
        val listeningState = operation.currentState
        // The caller's expected auth session wins. Otherwise the stored state's value is used, and
        // a blank value counts as absent.
        val acceptedAuthSessionId = expectedAuthScopeId
            ?: listeningState.authSessionId?.trim()?.takeIf { it.isNotEmpty() }
        // An expired incoming action is checked before the server accept, so no session is
        // accepted for it.
        if (listeningState.isIncomingCallActionExpired(clock())) {
            return expireIncomingCall(listeningState, operationGeneration)
        }
        val accepted = acceptCall(session, targetCallSessionId)
        // A blank id from the server falls back to the requested id.
        val acceptedSessionId = accepted.id.trim().ifEmpty { targetCallSessionId }
        // Every await can let a newer lifecycle operation take over, so each one is followed by a
        // generation check. A stale result frees its server session and yields to the current
        // state.
        if (!canContinueLifecycleOperation(
                generation = operationGeneration,
                callSessionId = targetCallSessionId,
                expectedAuthSessionId = acceptedAuthSessionId,
            )
        ) {
            cleanupServerSessionAfterStaleOperation(session, acceptedSessionId)
            return currentStateOrIdle()
        }
        // The server may return a different id from the one requested, so the operation is checked
        // again against the accepted id before joining.
        if (!canContinueLifecycleOperation(
                generation = operationGeneration,
                callSessionId = acceptedSessionId,
                expectedAuthSessionId = acceptedAuthSessionId,
            )
        ) {
            cleanupServerSessionAfterStaleOperation(session, acceptedSessionId)
            return currentStateOrIdle()
        }
        val rtcReadySession = try {
            val joined = joinCall(session, acceptedSessionId)
            resolveRtcReadySession(session, joined, acceptedSessionId)
        } catch (error: Throwable) {
            // If the join or the RTC-ready lookup fails, the accepted server session is cleaned up
            // before the error propagates.
            cleanupServerSessionAfterStaleOperation(session, acceptedSessionId)
            throw error
        }
        val rtcReadySessionId = rtcReadySession.id.trim().ifEmpty { acceptedSessionId }
        if (!canContinueLifecycleOperation(
                generation = operationGeneration,
                callSessionId = rtcReadySession.id,
                expectedAuthSessionId = acceptedAuthSessionId,
            )
        ) {
            cleanupServerSessionAfterStaleOperation(session, rtcReadySessionId)
            return currentStateOrIdle()
        }
        val rtcContext = try {
            requireRtcContext(rtcReadySession)
        } catch (error: Throwable) {
            cleanupServerSessionAfterStaleOperation(session, rtcReadySessionId)
            throw error
        }
        // Fallback order for the media mode is the RTC-ready session, then the accept response,
        // then the stored state, then "voice".
        val mediaMode = rtcReadySession.mediaMode
            .ifBlank { accepted.mediaMode }
            .ifBlank { listeningState?.mediaMode ?: "" }
            .ifBlank { "voice" }
        val speakerEnabled = listeningState?.speakerEnabled ?: defaultSpeakerEnabled(mediaMode)
        val now = clock()
        // Non-positive stored join times are normalised to 0.
        val joinedAtEpochMs = listeningState?.joinedAtEpochMs?.takeIf { it > 0L } ?: 0L
        val counterpartConnectedAtEpochMs = listeningState?.counterpartConnectedAtEpochMs?.takeIf { it > 0L }
            ?: resolveConnectedAtEpochMs(listOf(rtcReadySession, accepted))
        // canonicalVersion never goes backwards. It takes the larger of the stored and supplied
        // values, with null treated as 0. For example, stored 7 and supplied 5 give 7.
        val updatedState = NativeCallState(
            rtcReadySession.id,
            coReadingSessionIdForCall(listeningState, rtcReadySession.id),
            mediaMode,
            "connecting",
            listeningState?.microphoneEnabled ?: true,
            listeningState?.cameraEnabled ?: defaultCameraEnabled(mediaMode),
            speakerEnabled,
            now,
            listeningState?.incomingPresentedAtEpochMs ?: 0L,
            joinedAtEpochMs,
            counterpartConnectedAtEpochMs,
            listeningState?.accountId ?: session.accountId,
            listeningState?.spaceId ?: rtcReadySession.spaceId,
            listeningState?.authSessionId ?: session.sessionId?.trim()?.takeIf { it.isNotEmpty() },
            listeningState?.nativeCallAttemptId,
            listeningState?.privacyMode,
            listeningState?.notificationPolicy,
            canonicalVersion = maxOf(listeningState?.canonicalVersion ?: 0L, canonicalVersion ?: 0L),
            authScopeFingerprint = listeningState?.authScopeFingerprint ?: authScopeFingerprint,
        )
        // These flags choose the rollback. If the join started but did not finish, the room is
        // left only while this generation is current. If it finished, owned RTC is released.
        var rtcJoinStarted = false
        var rtcJoinCompleted = false
        try {
            if (!saveLifecycleStateAllowingCallTransition(
                    state = updatedState,
                    expectedGeneration = operationGeneration,
                    activateOperation = true,
                    expectedAuthSessionId = acceptedAuthSessionId,
                )
            ) {
                cleanupServerSessionAfterStaleOperation(session, rtcReadySessionId)
                return currentStateOrIdle()
            }
            rtcJoinStarted = true
            val request = NativeRtcJoinRequest(
                sessionId = rtcReadySession.id,
                livekitUrl = rtcContext.serverUrl,
                roomName = rtcContext.roomName,
                token = rtcContext.accessToken,
                participantIdentity = rtcContext.participantIdentity,
                mediaMode = mediaMode,
                microphoneEnabled = updatedState.microphoneEnabled,
                cameraEnabled = updatedState.cameraEnabled,
            )
            joinRtcOrThrow(request)
            rtcJoinCompleted = true
            if (markRtcJoinCompleted(operationGeneration) &&
                canContinueLifecycleOperation(
                    generation = operationGeneration,
                    callSessionId = rtcReadySession.id,
                    expectedAuthSessionId = acceptedAuthSessionId,
                )
            ) {
                val resolvedSpeakerEnabled = runRtcControlIfCurrent(updatedState, operationGeneration) {
                    resolveSpeakerEnabled(mediaMode, speakerEnabled)
                }
                // Null means the speaker control did not run because this operation stopped being
                // current.
                if (resolvedSpeakerEnabled == null) {
                    releaseRtcIfOwned(operationGeneration)
                    cleanupServerSessionAfterStaleOperation(session, rtcReadySessionId)
                    return currentStateOrIdle()
                }
                val connectingState = mergePostRtcState(updatedState, resolvedSpeakerEnabled)
                if (!saveLifecycleStateIfCurrent(connectingState, operationGeneration, true, acceptedAuthSessionId)) {
                    releaseRtcIfOwned(operationGeneration)
                    cleanupServerSessionAfterStaleOperation(session, rtcReadySessionId)
                    return currentStateOrIdle()
                }
                // The state is already saved, so a failure here is ignored and the connecting
                // state is still returned.
                runCatching { startForegroundCall() }
                return connectingState
            }
            // Reached when the join completion could not be recorded or the operation went stale
            // after joining.
            releaseRtcIfOwned(operationGeneration)
            cleanupServerSessionAfterStaleOperation(session, rtcReadySessionId)
            return currentStateOrIdle()
        } catch (error: Throwable) {
            // Roll back the RTC side before releasing the server session.
            if (!rtcJoinCompleted) {
                if (rtcJoinStarted && isCurrentLifecycleGeneration(operationGeneration)) {
                    runCatching { leaveRtcIfCurrent(operationGeneration) }
                }
            } else {
                releaseRtcIfOwned(operationGeneration)
            }
            cleanupServerSessionAfterStaleOperation(session, rtcReadySessionId)
            throw error
        }
    }

}
