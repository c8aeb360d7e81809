package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class NativeCallRepository internal constructor(
    private val stateReader: () -> NativeCallState?,
    private val stateSaver: (NativeCallState) -> Unit,
    private val leaveCall: suspend () -> Unit,
    private val clock: () -> Long,
    private val stateClearer: (() -> Unit)?,
    private val durableStateClearer: (() -> Boolean)?,
    private val onStateChanged: (NativeCallState) -> Unit,
    private val relationshipHeadersForCall: (NativeAuthSessionSnapshot, String) -> Map<String, String>?,
) {
    private val rtcLifecycleMutex = Mutex()
    private val lifecycleLock = Any()

    // Bumped whenever persisted state is cleared, so RTC work started earlier can detect it is stale.
    private var lifecycleGeneration: Long = 0L
    private var rtcOwnerGeneration: Long? = null
    private var localRoomReady: Boolean = false

    /**
     * The generation check and owner reset happen under lifecycleLock. leaveCall runs only under
     * the mutex, outside that lock.
     */
    private suspend fun leaveRtcIfCurrent(generation: Long): Boolean = rtcLifecycleMutex.withLock {
        val shouldLeave = synchronized(lifecycleLock) {
            if (generation != lifecycleGeneration) {
                false
            } else {
                rtcOwnerGeneration = null
                true
            }
        }
        if (shouldLeave) {
            leaveCall()
        }
        shouldLeave
    }

    private suspend fun <T> runRtcControlIfCurrent(
        expectedState: NativeCallState,
        expectedGeneration: Long,
        block: suspend () -> T,
    ): T? {
        val expectedCallSessionId = expectedState.callSessionId?.trim().orEmpty()
        if (expectedCallSessionId.isEmpty()) {
            return null
        }
        return rtcLifecycleMutex.withLock {
            if (!isCurrentRtcControl(expectedState, expectedGeneration)) {
                return@withLock null
            }
            val result = block()
            // The check runs again after the block, because the state may be cleared or replaced
            // while it runs. The result is then dropped as null.
            if (isCurrentRtcControl(expectedState, expectedGeneration)) {
                result
            } else {
                null
            }
        }
    }

    private fun isCurrentRtcControl(
        expectedState: NativeCallState,
        expectedGeneration: Long,
    ): Boolean = synchronized(lifecycleLock) {
        if (expectedGeneration != lifecycleGeneration) {
            return@synchronized false
        }
        val persistedState = stateReader() ?: return@synchronized false
        persistedState.status != "left" &&
            sameCallIdentity(persistedState, expectedState)
    }

    private fun currentStateOrIdle(): NativeCallState {
        return stateReader() ?: NativeCallState(updatedAtEpochMs = clock())
    }

    private suspend fun cleanupServerSessionAfterStaleOperation(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
        cancelOutgoing: Boolean = false,
        relationshipHeaders: Map<String, String>? = null,
    ): Boolean {
        val normalizedCallSessionId = callSessionId.trim().ifEmpty {
            return false
        }
        // Non-empty explicit headers win. A failed or empty lookup falls back to null headers.
        val headers = relationshipHeaders?.takeIf { it.isNotEmpty() }
            ?: runCatching {
                relationshipHeadersForCall(session, normalizedCallSessionId)
            }.getOrNull()?.takeIf { it.isNotEmpty() }
        // Server failures are reported as false instead of being thrown.
        return runCatching {
            if (cancelOutgoing) {
                cancelCallOnServerWithHeadersIfAvailable(
                    session = session,
                    callSessionId = normalizedCallSessionId,
                    relationshipHeaders = headers,
                )
            } else {
                leaveCallOnServerWithHeadersIfAvailable(
                    session = session,
                    callSessionId = normalizedCallSessionId,
                    relationshipHeaders = headers,
                )
            }
        }.isSuccess
    }

    fun clearPersistedState() {
        val idleState = NativeCallState(updatedAtEpochMs = clock())
        synchronized(lifecycleLock) {
            lifecycleGeneration += 1L
            localRoomReady = false
            clearPersistedStateLocked(idleState)
        }
    }

    fun clearPersistedStateIfMatches(expectedState: NativeCallState): Boolean {
        val idleState = NativeCallState(updatedAtEpochMs = clock())
        synchronized(lifecycleLock) {
            val currentState = stateReader() ?: return false
            // An expected state with neither an auth session nor a scope fingerprint never
            // matches, so it can never clear anything.
            if (currentState.callSessionId?.trim() != expectedState.callSessionId?.trim() ||
                currentState.accountId?.trim() != expectedState.accountId?.trim() ||
                currentState.spaceId?.trim() != expectedState.spaceId?.trim() ||
                currentState.authSessionId?.trim() != expectedState.authSessionId?.trim() ||
                currentState.authScopeFingerprint?.trim() != expectedState.authScopeFingerprint?.trim() ||
                (expectedState.authSessionId.isNullOrBlank() && expectedState.authScopeFingerprint.isNullOrBlank())
            ) {
                return false
            }
            // A state that has not left must also carry the same timestamp, so an update made
            // after the caller's snapshot blocks the clear. A left state is cleared whatever its
            // timestamp.
            if (currentState.status != "left" &&
                currentState.updatedAtEpochMs != expectedState.updatedAtEpochMs
            ) {
                return false
            }
            // Bumping the generation while holding the lock makes any RTC control or leave
            // captured earlier see itself as stale.
            lifecycleGeneration += 1L
            localRoomReady = false
            clearPersistedStateLocked(idleState)
            return true
        }
    }

    /**
     * A durable clearer takes priority, and a false result throws IllegalStateException before
     * onStateChanged runs. stateSaver writes the idle state only when neither clearer is set.
     */
    private fun clearPersistedStateLocked(idleState: NativeCallState) {
        durableStateClearer?.let { clear ->
            val cleared = clear()
            check(cleared) { "Call state could not be durably cleared." }
        } ?: stateClearer?.invoke() ?: stateSaver(idleState)
        onStateChanged(idleState)
    }
}
