package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCallSession
import com.pelvania.mobile.auth.nativeSessionScopeFingerprint
import kotlinx.coroutines.sync.Mutex

/**
 * Every server-call default throws UnsupportedOperationException, so those lambdas must be
 * supplied wherever they are used.
 */
class NativeCallRepository(
    private val stateReader: () -> NativeCallState? = { null },
    private val stateSaver: (NativeCallState) -> Unit = {},
    private val roomActiveReader: () -> Boolean = { false },
    private val leaveCall: suspend () -> Unit = {},
    private val setMicrophoneEnabledCall: suspend (Boolean) -> Unit = {},
    private val setCameraEnabledCall: suspend (Boolean) -> Unit = {},
    private val setRemoteVideoEnabledCall: suspend (Boolean) -> Unit = {},
    private val setSpeakerEnabledCall: suspend (Boolean) -> Boolean = { false },
    private val selectAudioRouteCall: suspend (String) -> Boolean = { _ -> stateReader() != null },
    private val switchCameraCall: suspend () -> Unit = {},
    private val createCall: suspend (NativeAuthSessionSnapshot, String, String, String) -> NativeCallSession = { _, _, _, _ -> throw UnsupportedOperationException() },
    private val acceptCall: suspend (NativeAuthSessionSnapshot, String) -> NativeCallSession = { _, _ -> throw UnsupportedOperationException() },
    private val rejectCall: suspend (NativeAuthSessionSnapshot, String) -> NativeCallSession = { _, _ -> throw UnsupportedOperationException() },
    private val cancelCall: suspend (NativeAuthSessionSnapshot, String) -> NativeCallSession = { _, _ -> throw UnsupportedOperationException() },
    private val joinCall: suspend (NativeAuthSessionSnapshot, String) -> NativeCallSession = { _, _ -> throw UnsupportedOperationException() },
    private val leaveCallOnServer: suspend (NativeAuthSessionSnapshot, String) -> NativeCallSession = { _, _ -> throw UnsupportedOperationException() },
    private val joinRtc: suspend (NativeRtcJoinRequest) -> NativeRtcJoinResult = { _ -> throw UnsupportedOperationException() },
    private val rtcContextRetryAttempts: Int = 3,
    private val rtcContextRetryDelayMs: Long = 150L,
    private val startForegroundCall: () -> Unit = {},
    private val onStateChanged: (NativeCallState) -> Unit = {},
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val durableStateSaver: ((NativeCallState) -> Boolean)? = null,
    private val stateClearer: (() -> Unit)? = null,
    private val durableStateClearer: (() -> Boolean)? = null,
    private val cancelCallOnServerWithHeaders: (
        suspend (NativeAuthSessionSnapshot, String, Map<String, String>) -> NativeCallSession
    )? = null,
    private val leaveCallOnServerWithHeaders: (
        suspend (NativeAuthSessionSnapshot, String, Map<String, String>) -> NativeCallSession
    )? = null,
    private val relationshipHeadersForCall: (
        NativeAuthSessionSnapshot,
        String
    ) -> Map<String, String> = { _, _ -> emptyMap() },
    private val authSessionReader: (() -> String?)? = null,
) {
    private val lifecycleLock = Any()
    // Suspending RTC steps need a coroutine Mutex, because a synchronized block cannot be held
    // across a suspension point.
    private val rtcLifecycleMutex = Mutex()
    private var lifecycleGeneration = 0L
    private var rtcOwnerGeneration: Long? = null
    private var localRoomReady = false

    fun readState(): NativeCallState? {
        return stateReader()
    }

    fun hasActiveRoom(): Boolean {
        // Either flag is enough: the local ready flag or the room reader reporting an active room.
        return localRoomReady || roomActiveReader()
    }

    // A missing fingerprint throws IllegalStateException with a sign-in-again message rather than
    // starting a call without a scope.
    private fun requireAuthScopeFingerprint(session: NativeAuthSessionSnapshot): String {
        return nativeSessionScopeFingerprint(session)
            ?: error("当前登录状态不完整，请重新登录后再进行通话。")
    }

    // Work that captured a generation is stale once a later operation has bumped it. If operations
    // A and B start as 1 and 2, A's check of 1 fails.
    private fun isCurrentLifecycleGeneration(generation: Long): Boolean {
        return synchronized(lifecycleLock) {
            generation == lifecycleGeneration
        }
    }

    private fun currentLifecycleGeneration(): Long {
        return synchronized(lifecycleLock) {
            lifecycleGeneration
        }
    }

    private fun beginLifecycleOperation(): Long {
        return synchronized(lifecycleLock) {
            lifecycleGeneration += 1L
            lifecycleGeneration
        }
    }

    // Starts a new lifecycle generation only if a stored state exists and still refers to the expected call.
    private fun beginLifecycleOperationIfStateMatches(
        expectedState: NativeCallState
    ): Pair<Long, NativeCallState>? {
        // The state is read and checked under the same lock as the increment, so no other
        // lifecycle operation here can bump the generation in between.
        return synchronized(lifecycleLock) {
            val currentState = stateReader()
                ?: return@synchronized null
            if (sameCallIdentity(currentState, expectedState)) {
                lifecycleGeneration += 1L
                lifecycleGeneration to currentState
            } else {
                null
            }
        }
    }

    // Returns null, leaving the generation unchanged, unless the stored state is an "incoming"
    // call with this session id, a matching account, auth session and scope fingerprint, and the
    // expected auth session is still current.
    private fun beginIncomingLifecycleOperation(
        callSessionId: String,
        sessionAccountId: String,
        expectedAuthSessionId: String? = null,
        expectedAuthScopeFingerprint: String
    ): IncomingLifecycleOperation? {
        return synchronized(lifecycleLock) {
            val state = stateReader()
                ?: return@synchronized null
            val stateCallSessionId = state.callSessionId?.trim().orEmpty()
            // A blank stored account id counts as absent, so any non-empty session account passes
            // the account check.
            val stateAccountId = state.accountId?.trim()?.takeIf { it.isNotEmpty() }
            if (
                state.status != "incoming" ||
                stateCallSessionId != callSessionId ||
                sessionAccountId.isEmpty() ||
                (stateAccountId != null && stateAccountId != sessionAccountId) ||
                !stateMatchesExpectedAuthSession(state, expectedAuthSessionId) ||
                state.authScopeFingerprint?.trim() != expectedAuthScopeFingerprint ||
                !isExpectedAuthSessionCurrent(expectedAuthSessionId)
            ) {
                return@synchronized null
            }
            lifecycleGeneration += 1L
            IncomingLifecycleOperation(
                lifecycleGeneration = lifecycleGeneration,
                state = state
            )
        }
    }

}
