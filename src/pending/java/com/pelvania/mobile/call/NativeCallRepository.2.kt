package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativeCallRepository(
    private val stateReader: () -> NativeCallState?,
    private val leaveCall: suspend () -> Unit,
    private val authSessionReader: (() -> String?)? = null,
) {
    private val rtcLifecycleMutex = Mutex()
    private val lifecycleLock = Any()
    private var lifecycleGeneration = 0L
    /**
     * The newest generation whose RTC join completed; null means no generation currently owns the
     * RTC session.
     */
    private var rtcOwnerGeneration: Long? = null

    private fun beginServerCreatedInviteOperation(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
        coReadingSessionId: String?,
        spaceId: String?,
        expectedAuthSessionId: String?,
        expectedAuthScopeFingerprint: String?,
    ): ServerCreatedInviteOperation {
        synchronized(lifecycleLock) {
            val state = stateReader()
            if (isCallLifecycleActive(state)) {
                // An active call may only be continued when it is the very same invite.
                val activeCoReadingSessionId = state?.coReadingSessionId?.trim()?.ifEmpty { null }
                // Only stored values are trimmed here, so the arguments must already be trimmed to
                // match.
                if (state != null &&
                    state.callSessionId?.trim() == callSessionId &&
                    (activeCoReadingSessionId == null || activeCoReadingSessionId == coReadingSessionId) &&
                    state.accountId?.trim() == session.accountId.trim() &&
                    state.spaceId?.trim() == spaceId &&
                    state.authSessionId?.trim()?.ifEmpty { null } == expectedAuthSessionId &&
                    state.authScopeFingerprint?.trim()?.ifEmpty { null } == expectedAuthScopeFingerprint
                ) {
                    // The running generation is reused, so an operation already in flight for this
                    // same invite keeps its rights.
                    return ServerCreatedInviteOperation(lifecycleGeneration, state)
                }
                error("当前已有其他通话，请结束后再试。")
            }
            // Bumping the generation makes every in-flight operation holding an older generation
            // fail its later continuation checks.
            lifecycleGeneration += 1
            return ServerCreatedInviteOperation(lifecycleGeneration, state)
        }
    }

    private fun beginJoinLifecycleOperation(
        callSessionId: String,
        sessionAccountId: String?,
        expectedSpaceId: String?,
        expectedAuthScopeFingerprint: String?,
    ): JoinLifecycleOperation? {
        synchronized(lifecycleLock) {
            val state = stateReader() ?: return null
            val accountId = state.accountId?.trim()?.ifEmpty { null }
            val spaceId = state.spaceId?.trim()?.ifEmpty { null }
            // A blank expected space falls back to the stored one, so the later check then only
            // needs a stored space.
            val targetSpaceId = expectedSpaceId?.trim()?.ifEmpty { null } ?: spaceId
            val sameCall = state.callSessionId?.trim() == callSessionId
            // A joined call with another session id may be taken over by this join.
            val replacesJoinedCall = state.status == "joined" && !sameCall
            // A null account on either side never allows a join.
            if (sessionAccountId != null && accountId != null && accountId == sessionAccountId) {
                if (state.authScopeFingerprint?.trim() == expectedAuthScopeFingerprint &&
                    state.status in setOf("outgoing", "connecting", "joined") &&
                    (sameCall || replacesJoinedCall) &&
                    spaceId != null && targetSpaceId != null && spaceId == targetSpaceId
                ) {
                    lifecycleGeneration += 1
                    return JoinLifecycleOperation(lifecycleGeneration, state, targetSpaceId)
                }
            }
            return null
        }
    }

    private fun sameCallIdentity(first: NativeCallState, second: NativeCallState): Boolean {
        // Null and blank ids compare equal here, while auth values compare as nullable, so null
        // differs from an empty string.
        return (first.callSessionId?.trim() ?: "") == (second.callSessionId?.trim() ?: "") &&
            (first.accountId?.trim() ?: "") == (second.accountId?.trim() ?: "") &&
            (first.spaceId?.trim() ?: "") == (second.spaceId?.trim() ?: "") &&
            first.authSessionId?.trim() == second.authSessionId?.trim() &&
            first.authScopeFingerprint?.trim() == second.authScopeFingerprint?.trim()
    }

    private fun canContinueLifecycleOperation(
        generation: Long,
        callSessionId: String,
        expectedAuthSessionId: String? = null,
    ): Boolean {
        synchronized(lifecycleLock) {
            if (generation != lifecycleGeneration) {
                return false
            }
            // With no stored state, only whether the expected auth session is still current
            // decides.
            val state = stateReader() ?: return isExpectedAuthSessionCurrent(expectedAuthSessionId)
            if (state.callSessionId?.trim() != callSessionId || state.status == "left") {
                return false
            }
            return stateMatchesExpectedAuthSession(state, expectedAuthSessionId) &&
                isExpectedAuthSessionCurrent(expectedAuthSessionId)
        }
    }

    private fun stateMatchesExpectedAuthSession(state: NativeCallState, expectedAuthSessionId: String?): Boolean {
        // A null or blank expectation disables this check.
        val expected = expectedAuthSessionId?.trim()?.ifEmpty { null } ?: return true
        return state.authSessionId?.trim() == expected
    }

    private fun isExpectedAuthSessionCurrent(expectedAuthSessionId: String?): Boolean {
        val expected = expectedAuthSessionId?.trim()?.ifEmpty { null } ?: return true
        // Without a reader, any expected auth session is treated as current.
        val reader = authSessionReader ?: return true
        return reader()?.trim() == expected
    }

    private fun saveLifecycleStateIfCurrent(
        state: NativeCallState,
        generation: Long,
        durable: Boolean = false,
        expectedAuthSessionId: String? = null,
    ): Boolean {
        synchronized(lifecycleLock) {
            // This re-enters lifecycleLock; JVM monitors are reentrant, so the nested synchronized
            // does not deadlock.
            if (!canContinueLifecycleOperation(generation, state.callSessionId ?: "", expectedAuthSessionId) ||
                !stateMatchesExpectedAuthSession(state, expectedAuthSessionId)
            ) {
                return false
            }
            saveState(state, durable)
        }
        return true
    }

    private fun saveLifecycleStateAllowingCallTransition(
        state: NativeCallState,
        generation: Long,
        durable: Boolean = false,
        expectedAuthSessionId: String? = null,
    ): Boolean {
        synchronized(lifecycleLock) {
            if (generation != lifecycleGeneration) {
                return false
            }
            // A missing state counts as an empty id, so saving any call with an id is treated as a
            // transition.
            val currentCallSessionId = stateReader()?.callSessionId?.trim() ?: ""
            val nextCallSessionId = state.callSessionId?.trim() ?: ""
            // Moving to another call only needs the auth session to still match.
            if (currentCallSessionId != nextCallSessionId) {
                // Call id and "left" status checks are skipped on a transition; only the
                // generation and auth session guard it.
                if (stateMatchesExpectedAuthSession(state, expectedAuthSessionId) &&
                    isExpectedAuthSessionCurrent(expectedAuthSessionId)
                ) {
                    saveState(state, durable)
                    return true
                }
                return false
            }
            if (canContinueLifecycleOperation(generation, nextCallSessionId, expectedAuthSessionId) &&
                stateMatchesExpectedAuthSession(state, expectedAuthSessionId)
            ) {
                saveState(state, durable)
                return true
            }
            return false
        }
    }

    private fun markRtcJoinCompleted(generation: Long): Boolean {
        synchronized(lifecycleLock) {
            val owner = rtcOwnerGeneration
            // Ownership only moves forward, so a late completion from an older generation cannot
            // reclaim it from a newer one.
            if (owner == null || generation > owner) {
                rtcOwnerGeneration = generation
            }
            // Still returns false for a superseded generation, even though it may have taken
            // ownership above.
            return generation == lifecycleGeneration
        }
    }

    private suspend fun releaseRtcIfOwned(generation: Long) {
        rtcLifecycleMutex.withLock {
            // The owner is cleared under the lock, but leaveCall runs outside it because a suspend
            // call cannot run inside synchronized.
            val owned = synchronized(lifecycleLock) {
                if (rtcOwnerGeneration == generation) {
                    rtcOwnerGeneration = null
                    true
                } else {
                    false
                }
            }
            // Only the owning generation leaves the call; a failed leave is ignored.
            if (owned) {
                runCatching { leaveCall() }
            }
        }
    }
}
