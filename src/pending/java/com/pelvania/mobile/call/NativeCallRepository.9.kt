package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCallSession

// This excerpt is one part of the NativeCallRepository class. It covers the leave and
// leave-if-matches flows: ending the local call state, asking the server to leave or
// cancel the call, and then saving the resulting lifecycle state.
// Members declared elsewhere in the class that this part uses:
//   private fun beginLifecycleOperation(): Long
//   private fun beginLifecycleOperationIfStateMatches(expectedState: NativeCallState): Pair<Long, NativeCallState>?
//   private fun stateMatchesExpectedAuthSession(state: NativeCallState, expectedAuthSessionId: String): Boolean
//   private fun isExpectedAuthSessionCurrent(expectedAuthSessionId: String): Boolean
//   private fun saveLifecycleStateIfCurrent(state: NativeCallState, generation: Long, durable: Boolean, expectedAuthSessionId: String?): Boolean
//   private suspend fun leaveRtcIfCurrent(generation: Long): Boolean
//   private suspend fun leaveCallOnServerWithHeadersIfAvailable(session: NativeAuthSessionSnapshot, callSessionId: String, relationshipHeaders: Map<String, String>?): NativeCallSession
//   private suspend fun cancelCallOnServerWithHeadersIfAvailable(session: NativeAuthSessionSnapshot, callSessionId: String, relationshipHeaders: Map<String, String>?): NativeCallSession
//   private fun buildLeftState(currentState: NativeCallState?, canonicalVersion: Long?): NativeCallState
//   private fun isBenignTerminalConflict(error: Throwable): Boolean
class NativeCallRepository internal constructor(
    private val stateReader: () -> NativeCallState?,
    private val roomActiveReader: () -> Boolean,
    private val cancelCall: suspend (NativeAuthSessionSnapshot, String) -> NativeCallSession,
    private val leaveCallOnServer: suspend (NativeAuthSessionSnapshot, String) -> NativeCallSession,
) {
    private val lifecycleLock = Any()

    private var lifecycleGeneration = 0L

    private var localRoomReady = false

    suspend fun leave(
        session: NativeAuthSessionSnapshot? = null,
        canonicalVersion: Long? = null,
        expectedAuthSessionId: String? = null,
    ) {
        // Taking a new generation first makes any older in-flight lifecycle operation stale, so
        // its later saves and RTC steps are skipped.
        val generation = beginLifecycleOperation()
        val currentState = stateReader()
        // An explicit expected auth session wins; otherwise the current state's own auth session
        // guards the leave. Blank values count as absent.
        val guardAuthSessionId = expectedAuthSessionId
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: currentState?.authSessionId?.trim()?.takeIf(String::isNotEmpty)
        // With a guard, a missing state, a state from another auth session, or an auth session
        // that is no longer current makes leave a silent no-op.
        if (guardAuthSessionId != null) {
            if (
                currentState == null ||
                !stateMatchesExpectedAuthSession(currentState, guardAuthSessionId) ||
                !isExpectedAuthSessionCurrent(guardAuthSessionId)
            ) {
                return
            }
        }
        // Server failures are held rather than thrown, so local state is still saved and RTC still
        // left before the error surfaces.
        var leaveFailure: Throwable? = null
        val callSessionId = currentState?.callSessionId?.trim().orEmpty()
        if (session != null && callSessionId.isNotEmpty()) {
            // An outgoing call is cancelled and a joined or connecting call is left. Other
            // statuses make no server call.
            when (currentState?.status) {
                "outgoing" -> {
                    try {
                        cancelCall(session, callSessionId)
                    } catch (error: Throwable) {
                        // Benign terminal conflicts are ignored because the leave or cancel still
                        // ends in a left state.
                        if (!isBenignTerminalConflict(error)) {
                            leaveFailure = error
                        }
                    }
                }
                "joined", "connecting" -> {
                    try {
                        leaveCallOnServer(session, callSessionId)
                    } catch (error: Throwable) {
                        if (!isBenignTerminalConflict(error)) {
                            leaveFailure = error
                        }
                    }
                }
                else -> Unit
            }
        }
        // Save fails if a newer lifecycle operation has started, and then leave ends without
        // touching room or RTC state.
        val savedState = saveLifecycleStateIfCurrent(
            state = buildLeftState(currentState, canonicalVersion),
            generation = generation,
            durable = true,
            expectedAuthSessionId = guardAuthSessionId,
        )
        if (!savedState) {
            return
        }
        // Rechecking the generation under the lock covers an operation that began after the save.
        synchronized(lifecycleLock) {
            if (generation != lifecycleGeneration) {
                return
            }
            localRoomReady = false
        }
        // The room reader also triggers an RTC leave when the status alone would not.
        val shouldLeaveRtc =
            currentState?.status == "joined" ||
                currentState?.status == "connecting" ||
                roomActiveReader()
        if (shouldLeaveRtc) {
            leaveRtcIfCurrent(generation)
        }
        leaveFailure?.let { throw it }
    }

    /**
     * Returns false when the state no longer matches or a newer operation supersedes this one.
     * Otherwise it returns true, or throws a held non-benign server failure after the local leave
     * completes.
     */
    suspend fun leaveIfMatches(
        expectedState: NativeCallState,
        session: NativeAuthSessionSnapshot,
        relationshipHeaders: Map<String, String>? = null,
    ): Boolean {
        val lifecycleGuard = beginLifecycleOperationIfStateMatches(expectedState) ?: return false
        val generation = lifecycleGuard.first
        val currentState = lifecycleGuard.second
        val callSessionId = currentState.callSessionId?.trim().orEmpty()
        var leaveFailure: Throwable? = null
        if (callSessionId.isNotEmpty()) {
            when (currentState.status) {
                "outgoing" -> {
                    try {
                        cancelCallOnServerWithHeadersIfAvailable(
                            session = session,
                            callSessionId = callSessionId,
                            relationshipHeaders = relationshipHeaders,
                        )
                    } catch (error: Throwable) {
                        if (!isBenignTerminalConflict(error)) {
                            leaveFailure = error
                        }
                    }
                }
                "joined", "connecting" -> {
                    try {
                        leaveCallOnServerWithHeadersIfAvailable(
                            session = session,
                            callSessionId = callSessionId,
                            relationshipHeaders = relationshipHeaders,
                        )
                    } catch (error: Throwable) {
                        if (!isBenignTerminalConflict(error)) {
                            leaveFailure = error
                        }
                    }
                }
            }
        }
        val savedState = saveLifecycleStateIfCurrent(
            state = buildLeftState(currentState),
            generation = generation,
            durable = true,
        )
        if (!savedState) {
            return false
        }
        synchronized(lifecycleLock) {
            if (generation != lifecycleGeneration) {
                return false
            }
            localRoomReady = false
        }
        val shouldLeaveRtc =
            currentState.status == "joined" ||
                currentState.status == "connecting" ||
                roomActiveReader()
        if (shouldLeaveRtc) {
            leaveRtcIfCurrent(generation)
        }
        leaveFailure?.let { throw it }
        return true
    }
}
