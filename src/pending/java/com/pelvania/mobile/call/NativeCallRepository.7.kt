package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCallSession

class NativeCallRepository internal constructor(
    private val stateReader: () -> NativeCallState?,
    private val rejectCall: suspend (NativeAuthSessionSnapshot, String) -> NativeCallSession,
    private val clock: () -> Long,
) {
    private var localRoomReady: Boolean = false

    suspend fun decline(
        session: NativeAuthSessionSnapshot,
        callSessionId: String? = readState()?.callSessionId,
        canonicalVersion: Long? = null,
        expectedAuthSessionId: String? = null,
    ): NativeCallState {
        val authScopeFingerprint = requireAuthScopeFingerprint(session)
        // A null id falls back to the state reader's id before normalizing.
        val requestedCallSessionId = normalizeCallSessionId(callSessionId ?: stateReader()?.callSessionId)
        val expectedSessionId = expectedAuthSessionId?.trim()?.takeIf { it.isNotEmpty() }
        // A null operation means no decline may start here, so the server is never asked to
        // reject.
        val operation = beginIncomingLifecycleOperation(
            callSessionId = requestedCallSessionId,
            sessionAccountId = session.accountId.trim(),
            expectedAuthSessionId = expectedSessionId,
            expectedAuthScopeFingerprint = authScopeFingerprint,
        ) ?: return currentStateOrIdle()
        val lifecycleGeneration = operation.generation
        val currentState = operation.currentState
        // An explicit expected auth session id takes priority over the stored one. Blank ids count
        // as absent.
        val boundAuthSessionId = expectedSessionId ?: currentState?.authSessionId?.trim()?.takeIf { it.isNotEmpty() }
        // An expired incoming call is expired locally instead of rejected remotely.
        if (isIncomingCallActionExpired(currentState, clock())) {
            return expireIncomingCall(currentState, lifecycleGeneration)
        }
        // Cleared before the reject request, so no room stays marked ready while it is in flight.
        localRoomReady = false
        val rejectedSession = rejectCall(session, requestedCallSessionId)
        // The lifecycle may have moved on while the reject request was in flight.
        if (!canContinueLifecycleOperation(
                generation = lifecycleGeneration,
                callSessionId = requestedCallSessionId,
                expectedAuthSessionId = boundAuthSessionId,
            )
        ) {
            return currentStateOrIdle()
        }
        // Values already held in the current state win over the server's reply. The canonical
        // version never moves backward: current 7 with a supplied 5 stays 7.
        val nextState = NativeCallState(
            callSessionId = rejectedSession.id,
            roomId = null,
            mediaMode = currentState?.mediaMode ?: rejectedSession.mediaMode,
            feedbackStatus = "left",
            microphoneEnabled = currentState?.microphoneEnabled ?: true,
            cameraEnabled = currentState?.cameraEnabled ?: defaultCameraEnabled(currentState?.mediaMode ?: rejectedSession.mediaMode),
            speakerEnabled = currentState?.speakerEnabled ?: defaultSpeakerEnabled(currentState?.mediaMode ?: rejectedSession.mediaMode),
            updatedAtEpochMs = clock(),
            incomingPresentedAtEpochMs = currentState?.incomingPresentedAtEpochMs ?: 0L,
            joinedAtEpochMs = currentState?.joinedAtEpochMs ?: 0L,
            counterpartConnectedAtEpochMs = currentState?.counterpartConnectedAtEpochMs ?: 0L,
            accountId = currentState?.accountId ?: session.accountId,
            spaceId = currentState?.spaceId ?: rejectedSession.spaceId,
            authSessionId = currentState?.authSessionId ?: session.sessionId?.trim()?.takeIf { it.isNotEmpty() },
            nativeCallAttemptId = currentState?.nativeCallAttemptId,
            privacyMode = currentState?.privacyMode,
            notificationPolicy = currentState?.notificationPolicy,
            canonicalVersion = maxOf(currentState?.canonicalVersion ?: 0L, canonicalVersion ?: 0L),
            authScopeFingerprint = currentState?.authScopeFingerprint ?: authScopeFingerprint,
        )
        // Only the still-current generation may persist. A stale save is dropped, and the caller
        // sees whatever state is current.
        if (!saveLifecycleStateIfCurrent(nextState, lifecycleGeneration, durable = true, expectedAuthSessionId = boundAuthSessionId)) {
            return currentStateOrIdle()
        }
        return nextState
    }

}
