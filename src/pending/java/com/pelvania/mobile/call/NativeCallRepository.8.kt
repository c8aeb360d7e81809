package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCallSession

class NativeCallRepository(
    private val stateReader: () -> NativeCallState?,
    private val joinCall: suspend (NativeAuthSessionSnapshot, String) -> NativeCallSession,
    private val startForegroundCall: () -> Unit = {},
    private val clock: () -> Long = { System.currentTimeMillis() }
) {

    // Joins the call on the server and connects RTC. When a step fails or the lifecycle
    // operation goes stale, RTC is released and the server session is cleaned up.
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    suspend fun join(
        session: NativeAuthSessionSnapshot,
        callSessionId: String?,
        expectedSpaceId: String? = null,
        canonicalVersion: Long? = null
    ): NativeCallState {
        val requestedAuthScopeFingerprint = session.requireAuthScopeFingerprint()
        val normalizedCallSessionId = normalizeCallSessionId(
            callSessionId ?: stateReader()?.callSessionId
        )
        // A blank account id becomes null, so no account is expected.
        val expectedCallAccountId = session.accountId.trim().takeIf { it.isNotEmpty() }
        // A null operation means no join proceeds. The current state, or idle, is returned before
        // any server call.
        val operation = beginJoinLifecycleOperation(
            normalizedCallSessionId = normalizedCallSessionId,
            expectedAccountId = expectedCallAccountId,
            expectedSpaceId = expectedSpaceId,
            requestedAuthScopeFingerprint = requestedAuthScopeFingerprint
        ) ?: return currentStateOrIdle()
        val lifecycleGeneration = operation.generation
        val currentState = operation.currentState
        // This shadows the parameter. The space check below compares against the operation's
        // value.
        val expectedSpaceId = operation.expectedSpaceId
        // Any server join failure cleans up the server session, then rethrows.
        val joinedCallSession = try {
            joinCall(session, normalizedCallSessionId)
        } catch (error: Throwable) {
            cleanupServerSessionAfterStaleOperation(session, normalizedCallSessionId)
            throw error
        }
        val resolvedSession = try {
            resolveRtcReadySession(session, joinedCallSession, normalizedCallSessionId)
        } catch (error: Throwable) {
            cleanupServerSessionAfterStaleOperation(session, normalizedCallSessionId)
            throw error
        }
        val resolvedSessionId = resolvedSession.id.trim()
        val resolvedSpaceId = resolvedSession.spaceId.trim()
        // A session id or space that differs from the request is not an error. The server session
        // is cleaned up and the current state is returned.
        if (
            resolvedSessionId != normalizedCallSessionId ||
            resolvedSpaceId.isEmpty() ||
            resolvedSpaceId != expectedSpaceId
        ) {
            cleanupServerSessionAfterStaleOperation(session, normalizedCallSessionId)
            return currentStateOrIdle()
        }
        val activeCallSessionId = resolvedSessionId.ifEmpty { normalizedCallSessionId }
        // Another lifecycle operation may have taken over while the server calls ran. A stale join
        // backs out.
        if (!isCurrentLifecycleGeneration(lifecycleGeneration)) {
            cleanupServerSessionAfterStaleOperation(session, activeCallSessionId)
            return currentStateOrIdle()
        }
        val rtcContext = try {
            resolvedSession.requireRtcContext()
        } catch (error: Throwable) {
            cleanupServerSessionAfterStaleOperation(session, activeCallSessionId)
            throw error
        }
        // The media mode falls back to the current state's mode, then to "voice".
        val mediaMode = resolvedSession.mediaMode
            .ifBlank { currentState?.mediaMode ?: "" }
            .ifBlank { "voice" }
        val speakerEnabled = currentState?.speakerEnabled ?: defaultSpeakerEnabled(mediaMode)
        val nowEpochMs = clock()
        // A non-positive stored timestamp is treated as unset (0).
        val preservedJoinedAtEpochMs = currentState?.joinedAtEpochMs?.takeIf { it > 0L } ?: 0L
        val preservedCounterpartConnectedAtEpochMs =
            currentState?.counterpartConnectedAtEpochMs?.takeIf { it > 0L }
                ?: resolveConnectedAtEpochMs(listOf(resolvedSession))
        val connectingState = NativeCallState(
            resolvedSession.id,
            coReadingSessionIdForCall(
                currentState = currentState,
                resolvedCallSessionId = resolvedSession.id
            ),
            mediaMode,
            "connecting",
            currentState?.microphoneEnabled ?: true,
            currentState?.cameraEnabled ?: defaultCameraEnabled(mediaMode),
            speakerEnabled,
            nowEpochMs,
            currentState?.incomingPresentedAtEpochMs ?: 0L,
            preservedJoinedAtEpochMs,
            preservedCounterpartConnectedAtEpochMs,
            currentState?.accountId ?: session.accountId,
            currentState?.spaceId ?: resolvedSession.spaceId,
            currentState?.authSessionId ?: session.sessionId?.trim()
                ?.takeIf { it.isNotEmpty() },
            currentState?.nativeCallAttemptId,
            currentState?.privacyMode,
            currentState?.notificationPolicy,
            canonicalVersion = maxOf(
                currentState?.canonicalVersion ?: 0L,
                canonicalVersion ?: 0L
            ),
            authScopeFingerprint = currentState?.authScopeFingerprint
                ?: requestedAuthScopeFingerprint
        )
        // These flags record how far RTC got, so the catch block picks the matching teardown. A
        // failed save before the join never touches RTC.
        var rtcJoinStarted = false
        var rtcJoinCompleted = false
        try {
            // Connecting is saved before RTC starts. If the save is refused, only the server
            // session needs cleanup.
            if (!saveLifecycleStateAllowingCallTransition(connectingState, lifecycleGeneration)) {
                cleanupServerSessionAfterStaleOperation(session, activeCallSessionId)
                return currentStateOrIdle()
            }
            rtcJoinStarted = true
            joinRtcOrThrow(
                NativeRtcJoinRequest(
                    sessionId = resolvedSession.id,
                    serverUrl = rtcContext.serverUrl,
                    roomName = rtcContext.roomName,
                    accessToken = rtcContext.accessToken,
                    participantIdentity = rtcContext.participantIdentity,
                    mediaMode = mediaMode,
                    microphoneEnabled = connectingState.microphoneEnabled,
                    cameraEnabled = connectingState.cameraEnabled
                )
            )
            rtcJoinCompleted = true
            if (
                !markRtcJoinCompleted(lifecycleGeneration) ||
                !canContinueLifecycleOperation(
                    lifecycleGeneration = lifecycleGeneration,
                    callSessionId = resolvedSession.id
                )
            ) {
                releaseRtcIfOwned(lifecycleGeneration)
                cleanupServerSessionAfterStaleOperation(session, activeCallSessionId)
                return currentStateOrIdle()
            }
            val resolvedSpeakerEnabled = runRtcControlIfCurrent(
                baseState = connectingState,
                lifecycleGeneration = lifecycleGeneration
            ) {
                resolveRtcControlPlan(
                    mediaMode = mediaMode,
                    currentSpeakerEnabled = speakerEnabled
                )
            }
            // A null plan result is handled like a stale operation.
            if (resolvedSpeakerEnabled == null) {
                releaseRtcIfOwned(lifecycleGeneration)
                cleanupServerSessionAfterStaleOperation(session, activeCallSessionId)
                return currentStateOrIdle()
            }
            val connectedState = mergePostRtcState(connectingState, resolvedSpeakerEnabled)
            if (!saveLifecycleStateIfCurrent(connectedState, lifecycleGeneration)) {
                releaseRtcIfOwned(lifecycleGeneration)
                cleanupServerSessionAfterStaleOperation(session, activeCallSessionId)
                return currentStateOrIdle()
            }
            // A failure to start the foreground call is ignored. The connected state is still
            // returned.
            runCatching {
                startForegroundCall()
            }
            return connectedState
        } catch (error: Throwable) {
            // If RTC joined, release it. If RTC was only started, leave it, and only while this
            // generation is still current. Failures while leaving are swallowed so the original
            // error is rethrown.
            if (rtcJoinCompleted) {
                releaseRtcIfOwned(lifecycleGeneration)
            } else if (rtcJoinStarted && isCurrentLifecycleGeneration(lifecycleGeneration)) {
                runCatching {
                    leaveRtcIfCurrent(lifecycleGeneration)
                }
            }
            cleanupServerSessionAfterStaleOperation(session, activeCallSessionId)
            throw error
        }
    }

}
