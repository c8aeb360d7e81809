package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCallSession
import com.pelvania.mobile.auth.nativeSessionScopeFingerprint

internal class NativeCallRepository internal constructor(
    private val stateReader: () -> NativeCallState?,
    private val roomActiveReader: () -> Boolean,
    private val setMicrophoneEnabledCall: suspend (Boolean) -> Unit,
    private val cancelCall: suspend (NativeAuthSessionSnapshot, String) -> NativeCallSession,
    private val leaveCallOnServer: suspend (NativeAuthSessionSnapshot, String) -> NativeCallSession,
    private val clock: () -> Long,
    private val cancelCallOnServerWithHeaders: (
        suspend (NativeAuthSessionSnapshot, String, Map<String, String>) -> NativeCallSession
    )? = null,
    private val leaveCallOnServerWithHeaders: (
        suspend (NativeAuthSessionSnapshot, String, Map<String, String>) -> NativeCallSession
    )? = null
) {
    suspend fun cleanupServerCallAtSessionBoundary(
        expectedState: NativeCallState,
        session: NativeAuthSessionSnapshot,
        relationshipHeaders: Map<String, String>? = null
    ): Boolean {
        // Without a non-blank call session id there is nothing to clean up on the server, so the
        // method reports false.
        val callSessionId = expectedState.callSessionId
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: return false
        // A state with no account id never matches, because the session's account id is never null
        // here.
        if (expectedState.accountId?.trim() != session.accountId.trim()) return false
        val expectedSessionId = expectedState.authSessionId
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        val currentSessionId = session.sessionId
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        // A state without an auth session id is not rejected here, but it must then pass the
        // fingerprint check below.
        if (expectedSessionId != null && expectedSessionId != currentSessionId) return false
        val expectedFingerprint = expectedState.authScopeFingerprint
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        // If the current session yields no scope fingerprint, cleanup is refused even for a state
        // that has none.
        val currentFingerprint = nativeSessionScopeFingerprint(session) ?: return false
        // A state without a fingerprint is only accepted when its auth session id matches.
        if (expectedFingerprint != currentFingerprint) {
            if (
                expectedFingerprint != null ||
                expectedSessionId == null ||
                expectedSessionId != currentSessionId
            ) return false
        }
        val expectedSpaceId = expectedState.spaceId
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        val authoritativeSpaceId = relationshipHeaders
            ?.get("x-pelvania-relationship-space-id")
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        // The space id only blocks cleanup when both sides name one and they differ.
        if (
            expectedSpaceId != null &&
            authoritativeSpaceId != null &&
            authoritativeSpaceId != expectedSpaceId
        ) {
            return false
        }
        // Only "outgoing" counts as an outgoing cancel; any other status besides "joined" and
        // "connecting" skips the server call.
        val cancelOutgoing = when (expectedState.status) {
            "outgoing" -> true
            "joined",
            "connecting" -> false
            else -> return false
        }
        return cleanupServerSessionAfterStaleOperation(
            session = session,
            callSessionId = callSessionId,
            cancelOutgoing = cancelOutgoing,
            relationshipHeaders = relationshipHeaders
        )
    }

    suspend fun setMicrophoneEnabled(enabled: Boolean): NativeCallState {
        val expectedState = stateReader() ?: throw IllegalStateException("Call state is unavailable.")
        // The generation is captured first so that a lifecycle change during the suspend points
        // below stops this update from overwriting newer state.
        val baseGeneration = currentLifecycleGeneration()
        if (expectedState.microphoneEnabled == enabled) return expectedState
        val nextState = expectedState.copy(
            microphoneEnabled = enabled,
            statusUpdatedAtMillis = clock()
        )
        if (!saveLifecycleStateIfCurrent(nextState, baseGeneration)) {
            return currentStateOrIdle()
        }
        // When the call isn't joined and no room is active, only the stored state changes and no
        // RTC call is made.
        if (expectedState.status != "joined" && !roomActiveReader()) return nextState
        try {
            // A null result means the lifecycle moved on, so the current state is returned instead
            // of nextState.
            runRtcControlIfCurrent(expectedState, baseGeneration) {
                setMicrophoneEnabledCall(enabled)
            } ?: return currentStateOrIdle()
        } catch (throwable: Throwable) {
            // Roll back to the previous state when the RTC call fails.
            saveLifecycleStateIfCurrent(expectedState, baseGeneration)
            throw throwable
        }
        return nextState
    }

    private suspend fun leaveCallOnServerWithHeadersIfAvailable(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
        relationshipHeaders: Map<String, String>?
    ): NativeCallSession {
        // Empty headers count as none and fall back to the plain server call.
        val safeRelationshipHeaders = relationshipHeaders?.takeIf(Map<String, String>::isNotEmpty)
        return if (safeRelationshipHeaders != null && leaveCallOnServerWithHeaders != null) {
            leaveCallOnServerWithHeaders.invoke(session, callSessionId, safeRelationshipHeaders)
        } else {
            leaveCallOnServer(session, callSessionId)
        }
    }

    private suspend fun cancelCallOnServerWithHeadersIfAvailable(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
        relationshipHeaders: Map<String, String>?
    ): NativeCallSession {
        val safeRelationshipHeaders = relationshipHeaders?.takeIf(Map<String, String>::isNotEmpty)
        return if (safeRelationshipHeaders != null && cancelCallOnServerWithHeaders != null) {
            cancelCallOnServerWithHeaders.invoke(session, callSessionId, safeRelationshipHeaders)
        } else {
            cancelCall(session, callSessionId)
        }
    }

}
