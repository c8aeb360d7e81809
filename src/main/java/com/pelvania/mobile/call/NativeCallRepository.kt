/*
 * Keeps one persisted native call state in step with server call sessions and the local RTC room.
 * Each lifecycle entry point takes a generation number under lifecycleLock. Starting a new
 * operation bumps it, while in-call controls only read it. The server and RTC work then runs
 * outside that lock, and the result is saved only if the generation, the call identity and the
 * auth session are still current. A superseded operation returns the live state, and accept, join
 * and startOutgoing also undo their server and RTC side. rtcLifecycleMutex serializes RTC join,
 * leave and control calls, and rtcOwnerGeneration records which generation holds a joined room.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCallSession
import com.pelvania.mobile.auth.nativeSessionScopeFingerprint
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeRtcContext
import java.net.URL
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * With the defaults, reads return null or false and savers and RTC controls do nothing. The
 * audio-route selector reports true only while a state is stored, and every server call throws
 * UnsupportedOperationException. The durable saver and clearer, the header-aware cancel and leave
 * variants and authSessionReader change behaviour only when supplied. rtcContextRetryAttempts and
 * rtcContextRetryDelayMs drive resolveRtcReadySession, and clock stamps every updatedAtEpochMs.
 */
class NativeCallRepository(
    private val stateReader: () -> NativeCallState? = { null },
    private val stateSaver: (NativeCallState) -> Unit = {},
    private val roomActiveReader: () -> Boolean = { false },
    private val leaveCall: suspend () -> Unit = {},
    private val setMicrophoneEnabledCall: suspend (Boolean) -> Unit = {},
    internal val setCameraEnabledCall: suspend (Boolean) -> Unit = {},
    internal val setRemoteVideoEnabledCall: suspend (Boolean) -> Unit = {},
    internal val setSpeakerEnabledCall: suspend (Boolean) -> Boolean = { false },
    private val selectAudioRouteCall: suspend (String) -> Boolean = { _ -> stateReader() != null },
    private val switchCameraCall: suspend () -> Unit = {},
    private val createCall: suspend (NativeAuthSessionSnapshot, String, String, String?) -> NativeCallSession = { _, _, _, _ -> throw UnsupportedOperationException() },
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
    // JVM monitor that guards lifecycleGeneration, rtcOwnerGeneration, localRoomReady and each
    // check-then-save of the persisted state. It is held only around non-suspending code. Nested
    // synchronized blocks on it, such as saveLifecycleStateIfCurrent calling
    // canContinueLifecycleOperation and saveState, work because monitors are reentrant.
    private val lifecycleLock = Any()
    // Coroutine mutex that serializes joinRtc, leaveCall and the guarded RTC controls. Suspending
    // calls cannot run inside the synchronized blocks, so this lock orders them instead.
    private val rtcLifecycleMutex = Mutex()
    // Incremented when a begin helper starts a new operation and by both clear methods. Example:
    // an operation that captured 5 sees a later leave raise it to 6, and from then on its guarded
    // saves and RTC controls return false or null.
    private var lifecycleGeneration = 0L
    // Generation whose RTC join completed and whose room has not been released yet; null when no
    // generation holds one. markRtcJoinCompleted sets it, and releaseRtcIfOwned and
    // leaveRtcIfCurrent clear it.
    private var rtcOwnerGeneration: Long? = null
    // Set by markLocalRoomReady for the current generation. recordIncomingCall, startOutgoing, the
    // leave, decline, expiry and clear paths reset it.
    private var localRoomReady = false
    // Unguarded read that takes no generation and makes no checks.
    fun readState(): NativeCallState? {
        return stateReader()
    }
    // True when this repository saw the room become ready, or when the injected reader reports an
    // active room.
    fun hasActiveRoom(): Boolean {
        return localRoomReady || roomActiveReader()
    }
    // A snapshot without a fingerprint makes the calling entry point throw IllegalStateException
    // before any generation is bumped or any server request is made.
    private fun requireAuthScopeFingerprint(session: NativeAuthSessionSnapshot): String {
        return session.nativeSessionScopeFingerprint()
            ?: error("当前登录状态不完整，请重新登录后再进行通话。")
    }
    // Used by the rollback paths to decide whether an unfinished RTC join may still be left.
    private fun isCurrentLifecycleGeneration(generation: Long): Boolean {
        return synchronized(lifecycleLock) {
            generation == lifecycleGeneration
        }
    }
    // Reads without incrementing, so in-call controls such as microphone or camera changes ride on
    // the current lifecycle and do not cancel an accept or join in flight.
    private fun currentLifecycleGeneration(): Long {
        return synchronized(lifecycleLock) {
            lifecycleGeneration
        }
    }
    // After this increment, every operation holding an older generation becomes stale at its next
    // guarded save or RTC control.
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
        // The read, the identity check and the increment share one synchronized block, so no other
        // operation can replace the state in between. The state read here, not expectedState, is
        // handed back to the caller.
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
    // Starts an accept or decline only when the stored state is the named incoming call. A null
    // result means nothing was bumped, and the caller returns the current state without contacting
    // the server.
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
            val stateAccountId = state.accountId?.trim()?.takeIf { it.isNotEmpty() }
            // All of these must hold: status incoming and the same trimmed call id. The session
            // account must be non-empty and equal the stored account when one is stored. An
            // expected auth session must match and still be current, and the stored fingerprint
            // must equal the expected one; a stored null fingerprint never matches.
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
            // Bumped only after every check has passed, inside the same lock.
            lifecycleGeneration += 1L
            IncomingLifecycleOperation(
                generation = lifecycleGeneration,
                currentState = state
            )
        }
    }
    // Decides whether a server-created invite may continue the active call or must start a new
    // lifecycle. It throws IllegalStateException when a different call is active.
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
            if (state.isCallLifecycleActive()) {
                // An active call may only be continued when it is the very same invite.
                val activeCoReadingSessionId = state?.coReadingSessionId?.trim()?.ifEmpty { null }
                // Every identity field must match, but a blank stored co-reading id accepts any
                // incoming one. Example: stored call c1 with no co-reading id and the same
                // account, space, auth session and fingerprint continues with co-reading r1.
                if (state != null &&
                    state.callSessionId?.trim() == callSessionId &&
                    (activeCoReadingSessionId == null || activeCoReadingSessionId == coReadingSessionId) &&
                    state.accountId?.trim() == session.accountId.trim() &&
                    state.spaceId?.trim() == spaceId &&
                    state.authSessionId?.trim()?.ifEmpty { null } == expectedAuthSessionId &&
                    state.authScopeFingerprint?.trim()?.ifEmpty { null } == expectedAuthScopeFingerprint
                ) {
                    // Returns the current generation unchanged, so continuing the same invite does
                    // not invalidate operations already running for that call.
                    return ServerCreatedInviteOperation(lifecycleGeneration, state)
                }
                error("当前已有其他通话，请结束后再试。")
            }
            // No active call is stored, so a fresh generation is taken. The state handed back may
            // be null or a finished call.
            lifecycleGeneration += 1
            return ServerCreatedInviteOperation(lifecycleGeneration, state)
        }
    }
    // Starts a join only for the caller's own outgoing, connecting or joined call in the target
    // space. A null result means nothing was bumped.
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
            // A blank expectedSpaceId falls back to the stored space, so the space check then only
            // needs a non-blank stored space. Example: stored s1 with expected null gives target
            // s1, which passes.
            val targetSpaceId = expectedSpaceId?.trim()?.ifEmpty { null } ?: spaceId
            val sameCall = state.callSessionId?.trim() == callSessionId
            // A joined call with another session id may be taken over by this join.
            val replacesJoinedCall = state.status == "joined" && !sameCall
            // Both account ids must be present and equal, so a state stored without an account can
            // never be joined here.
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
    // Call, account and space ids treat null and blank alike. Auth session id and fingerprint
    // compare trimmed nullable values, so null does not equal blank for them. Media flags, status
    // and timestamps are ignored, which lets a state that was just re-saved with a new flag still
    // match.
    private fun sameCallIdentity(first: NativeCallState, second: NativeCallState): Boolean {
        return (first.callSessionId?.trim() ?: "") == (second.callSessionId?.trim() ?: "") &&
            (first.accountId?.trim() ?: "") == (second.accountId?.trim() ?: "") &&
            (first.spaceId?.trim() ?: "") == (second.spaceId?.trim() ?: "") &&
            first.authSessionId?.trim() == second.authSessionId?.trim() &&
            first.authScopeFingerprint?.trim() == second.authScopeFingerprint?.trim()
    }
    // Guard checked before each continuation of accept, decline and join, and inside
    // saveLifecycleStateIfCurrent.
    private fun canContinueLifecycleOperation(
        generation: Long,
        callSessionId: String,
        expectedAuthSessionId: String? = null,
    ): Boolean {
        synchronized(lifecycleLock) {
            if (generation != lifecycleGeneration) {
                return false
            }
            // With nothing stored, only the generation and the auth-session currency decide the
            // result.
            val state = stateReader() ?: return isExpectedAuthSessionCurrent(expectedAuthSessionId)
            // A stored state for another call, or a left state, stops the operation.
            if (state.callSessionId?.trim() != callSessionId || state.status == "left") {
                return false
            }
            return stateMatchesExpectedAuthSession(state, expectedAuthSessionId) &&
                isExpectedAuthSessionCurrent(expectedAuthSessionId)
        }
    }
    // A blank or null expected id places no constraint. Otherwise the stored id must equal it
    // after trimming.
    private fun stateMatchesExpectedAuthSession(state: NativeCallState, expectedAuthSessionId: String?): Boolean {
        val expected = expectedAuthSessionId?.trim()?.ifEmpty { null } ?: return true
        return state.authSessionId?.trim() == expected
    }
    // Passes when nothing is expected or no authSessionReader was injected. Otherwise the live
    // auth session must still equal the expected one, so a changed live session stops the
    // operation.
    private fun isExpectedAuthSessionCurrent(expectedAuthSessionId: String?): Boolean {
        val expected = expectedAuthSessionId?.trim()?.ifEmpty { null } ?: return true
        val reader = authSessionReader ?: return true
        return reader()?.trim() == expected
    }
    // Saves a state only for the call already stored, or onto an empty store, for the current
    // generation and a matching auth session. It cannot switch to another call id. It returns
    // false when stale, and a failed durable write throws from saveState instead.
    private fun saveLifecycleStateIfCurrent(
        state: NativeCallState,
        generation: Long,
        durable: Boolean = false,
        expectedAuthSessionId: String? = null,
    ): Boolean {
        synchronized(lifecycleLock) {
            if (!canContinueLifecycleOperation(generation, state.callSessionId ?: "", expectedAuthSessionId) ||
                !stateMatchesExpectedAuthSession(state, expectedAuthSessionId)
            ) {
                return false
            }
            // Still inside the lock, so no other operation can bump the generation between the
            // check and the write.
            saveState(state, durable)
        }
        return true
    }
    // Variant for steps that may replace the stored call with another one: recordIncomingCall,
    // startOutgoing, presentServerCreatedCoReadingInvite, accept and join.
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
            // Example: stored c1 (even a left one) and new c2 differ, so only the generation and
            // auth session are checked. Stored c2 left with new c2 falls through to
            // canContinueLifecycleOperation, which refuses a left state.
            val currentCallSessionId = stateReader()?.callSessionId?.trim() ?: ""
            val nextCallSessionId = state.callSessionId?.trim() ?: ""
            // Moving to another call only needs the auth session to still match.
            if (currentCallSessionId != nextCallSessionId) {
                if (stateMatchesExpectedAuthSession(state, expectedAuthSessionId) &&
                    isExpectedAuthSessionCurrent(expectedAuthSessionId)
                ) {
                    saveState(state, durable)
                    return true
                }
                return false
            }
            // Same call id: the same checks as saveLifecycleStateIfCurrent apply.
            if (canContinueLifecycleOperation(generation, nextCallSessionId, expectedAuthSessionId) &&
                stateMatchesExpectedAuthSession(state, expectedAuthSessionId)
            ) {
                saveState(state, durable)
                return true
            }
            return false
        }
    }
    // Ownership moves only to a newer generation. Example: a late completion from generation 3
    // leaves an owner of 4 in place, while generation 6 takes over from 4. Ownership is recorded
    // even when the generation is stale, so a joiner that has just been superseded can still
    // release its room. The return value tells the caller whether it is current.
    private fun markRtcJoinCompleted(generation: Long): Boolean {
        synchronized(lifecycleLock) {
            val owner = rtcOwnerGeneration
            if (owner == null || generation > owner) {
                rtcOwnerGeneration = generation
            }
            return generation == lifecycleGeneration
        }
    }
    // Ownership is cleared inside lifecycleLock before leaving, and the whole step runs under
    // rtcLifecycleMutex so it cannot interleave with another join or leave.
    private suspend fun releaseRtcIfOwned(generation: Long) {
        rtcLifecycleMutex.withLock {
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
    // Leaves whenever the generation is still current, whether or not it owns the room, and drops
    // ownership. Unlike releaseRtcIfOwned, a failing leaveCall propagates. Returns whether a leave
    // was attempted.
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
    // Runs an RTC control only while expectedGeneration is current and the stored call still
    // matches expectedState. Null means the call moved on before or after the block. For
    // Unit-returning blocks, a non-null result is the success signal that callers test.
    private suspend fun <T> runRtcControlIfCurrent(
        expectedState: NativeCallState,
        expectedGeneration: Long,
        block: suspend () -> T,
    ): T? {
        val expectedCallSessionId = expectedState.callSessionId?.trim().orEmpty()
        // A state without a call id has no room to control.
        if (expectedCallSessionId.isEmpty()) {
            return null
        }
        return rtcLifecycleMutex.withLock {
            if (!isCurrentRtcControl(expectedState, expectedGeneration)) {
                return@withLock null
            }
            val result = block()
            // Rechecked after the block. The control has already taken effect, but a call replaced
            // meanwhile gets null, so the caller does not save over the newer state.
            if (isCurrentRtcControl(expectedState, expectedGeneration)) {
                result
            } else {
                null
            }
        }
    }
    // Requires the current generation, a stored state that is not left, and the same call identity
    // as expectedState.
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
    // Returned by stale and no-op paths. The idle fallback is only built here, never saved.
    private fun currentStateOrIdle(): NativeCallState {
        return stateReader() ?: NativeCallState(updatedAtEpochMs = clock())
    }
    // Best-effort server cleanup for stale or failed paths and for
    // cleanupServerCallAtSessionBoundary. It cancels an outgoing invite or leaves a joined call,
    // and reports success as a Boolean instead of throwing.
    private suspend fun cleanupServerSessionAfterStaleOperation(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
        cancelOutgoing: Boolean = false,
        relationshipHeaders: Map<String, String>? = null,
    ): Boolean {
        // A blank id returns false without any server request.
        val normalizedCallSessionId = callSessionId.trim().ifEmpty {
            return false
        }
        // Supplied non-empty headers win. Otherwise relationshipHeadersForCall computes them, and
        // if that throws or returns an empty map the plain endpoint is used.
        val headers = relationshipHeaders?.takeIf { it.isNotEmpty() }
            ?: runCatching {
                relationshipHeadersForCall(session, normalizedCallSessionId)
            }.getOrNull()?.takeIf { it.isNotEmpty() }
        // Any exception from the server call becomes false.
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
    // Unconditional reset. The increment makes every in-flight operation stale, so their later
    // saves fail and the accept, join and outgoing paths clean up after themselves.
    fun clearPersistedState() {
        val idleState = NativeCallState(updatedAtEpochMs = clock())
        synchronized(lifecycleLock) {
            lifecycleGeneration += 1L
            localRoomReady = false
            clearPersistedStateLocked(idleState)
        }
    }
    // Clears only if the stored call still has expectedState's identity, and refuses a snapshot
    // with neither auth session id nor fingerprint. A state that is not left must also carry the
    // same updatedAtEpochMs, so any save made after the snapshot blocks the clear. A left state
    // clears regardless of its timestamp.
    fun clearPersistedStateIfMatches(expectedState: NativeCallState): Boolean {
        val idleState = NativeCallState(updatedAtEpochMs = clock())
        synchronized(lifecycleLock) {
            // Nothing stored means nothing to clear: false, and the generation is not touched.
            val currentState = stateReader() ?: return false
            if (currentState.callSessionId?.trim() != expectedState.callSessionId?.trim() ||
                currentState.accountId?.trim() != expectedState.accountId?.trim() ||
                currentState.spaceId?.trim() != expectedState.spaceId?.trim() ||
                currentState.authSessionId?.trim() != expectedState.authSessionId?.trim() ||
                currentState.authScopeFingerprint?.trim() != expectedState.authScopeFingerprint?.trim() ||
                (expectedState.authSessionId.isNullOrBlank() && expectedState.authScopeFingerprint.isNullOrBlank())
            ) {
                return false
            }
            if (currentState.status != "left" &&
                currentState.updatedAtEpochMs != expectedState.updatedAtEpochMs
            ) {
                return false
            }
            lifecycleGeneration += 1L
            localRoomReady = false
            clearPersistedStateLocked(idleState)
            return true
        }
    }
    // Preference order: durableStateClearer first, which must return true or IllegalStateException
    // is thrown before observers hear anything. Then stateClearer, and finally writing the idle
    // state through stateSaver. Callers already hold lifecycleLock.
    private fun clearPersistedStateLocked(idleState: NativeCallState) {
        durableStateClearer?.let { clear ->
            val cleared = clear()
            check(cleared) { "Call state could not be durably cleared." }
        } ?: stateClearer?.invoke() ?: stateSaver(idleState)
        // Observers receive the idle state in every successful branch, even when the store was
        // cleared rather than written.
        onStateChanged(idleState)
    }
  // Stores an incoming state for callSessionId, merging with the stored state when it is the same
  // call, and returns whatever state is current afterwards. Stale or outranked records return the
  // existing state without bumping the generation.
  fun recordIncomingCall(
    callSessionId: String,
    mediaMode: String?,
    coReadingSessionId: String?,
    accountId: String?,
    spaceId: String?,
    actionNonce: String?,
    callCreatedAtEpochMs: Long?,
    actionDeadlineEpochMs: Long?,
    canonicalVersion: Long?,
    authSessionId: String?,
    authScopeFingerprint: String,
    privacyMode: String?,
    notificationPolicy: String?,
  ): NativeCallState {
    // A blank fingerprint throws IllegalArgumentException before anything is read or written.
    require(authScopeFingerprint.isNotBlank()) { "Call auth scope fingerprint is required." }
    // Throws IllegalStateException for a blank id.
    val callId = normalizeCallSessionId(callSessionId)
    val coReadingId = coReadingSessionId?.trim()?.takeIf { it.isNotEmpty() }
    val existing = stateReader()
    // Same-session updates carry a server version: a missing or lower version is stale. A record
    // for a different call never replaces a joined/connecting one while its room is active.
    val existingSessionId = existing?.callSessionId?.trim().orEmpty()
    // Zero, negative and missing versions all count as unversioned (0).
    val incomingVersion = canonicalVersion?.takeIf { it > 0L } ?: 0L
    // Example: stored c1 at version 7. An update for c1 at version 5, or with no version, returns
    // the stored state, while version 7 or higher passes. An unversioned stored state never blocks
    // here.
    if (
      existing != null && existingSessionId == callId && existing.canonicalVersion > 0L &&
        (incomingVersion == 0L || incomingVersion < existing.canonicalVersion)
    ) {
      return existing
    }
    // A late incoming record does not revive a left call with the same id.
    if (existing != null && existing.status == "left" && existingSessionId == callId) return existing
    // A same-call record never moves joined or connecting back to incoming. Incoming, outgoing and
    // any other status fall through and are refreshed.
    if (existing != null && existingSessionId == callId) {
      when (existing.status) {
        "joined", "connecting" -> return existing
        "incoming", "outgoing" -> Unit
      }
    } else if (
      existing != null &&
        (existing.status == "joined" || existing.status == "connecting")
    ) {
      // A different call replaces a joined or connecting one only while roomActiveReader reports
      // no active room; localRoomReady is not consulted here.
      if (roomActiveReader()) return existing
    }
    // Taken after the early returns, so records that are ignored leave in-flight operations
    // running.
    val generation = beginLifecycleOperation()
    // Supplied mode first, then the stored mode of whatever call is stored, then voice.
    val resolvedMediaMode =
      mediaMode?.trim()?.takeIf { it.isNotEmpty() }
        ?: existing?.mediaMode?.takeIf { it.isNotBlank() }
        ?: "voice"
    val now = clock()
    val sameSession = existingSessionId == callId
    val sameSessionNewerVersion = sameSession && incomingVersion > (existing?.canonicalVersion ?: 0L)
    // The same call at the same version keeps its stored nonce. A newer version or another call
    // prefers the supplied nonce, then the same call's stored one. A different call with no nonce
    // gets a random UUID. Example: same call moving from version 3 to 4 with n2 supplied gives n2.
    val resolvedActionNonce =
      (if (sameSession && !sameSessionNewerVersion) existing?.actionNonce?.trim()?.takeIf { it.isNotEmpty() } else null)
        ?: actionNonce?.trim()?.takeIf { it.isNotEmpty() }
        ?: if (sameSession) existing?.actionNonce?.trim()?.takeIf { it.isNotEmpty() }
          else UUID.randomUUID().toString()
    // Order: an explicit positive deadline, then one derived from a positive creation time, then
    // the same call's stored deadline while its version is unchanged, and finally one derived from
    // now.
    val resolvedDeadline = actionDeadlineEpochMs?.takeIf { it > 0L }
      ?: callCreatedAtEpochMs?.takeIf { it > 0L }?.let(::incomingCallActionDeadlineFrom)
      // Inherit the previous deadline while the same incoming call keeps its version.
      ?: existing?.actionDeadlineEpochMs?.takeIf { sameSession && !sameSessionNewerVersion && it > 0L }
      ?: incomingCallActionDeadlineFrom(now)
    // Microphone and speaker carry over from any stored state, even another call's. Camera,
    // co-reading, account, space, auth, attempt, privacy and policy values fall back to stored
    // ones only for the same call.
    val state =
      NativeCallState(
        callSessionId = callId,
        coReadingSessionId = coReadingId ?: if (sameSession) existing?.coReadingSessionId else null,
        mediaMode = resolvedMediaMode,
        status = "incoming",
        microphoneEnabled = existing?.microphoneEnabled ?: true,
        cameraEnabled =
          if (sameSession) existing?.cameraEnabled ?: defaultCameraEnabled(resolvedMediaMode)
          else defaultCameraEnabled(resolvedMediaMode),
        speakerEnabled = existing?.speakerEnabled ?: defaultSpeakerEnabled(resolvedMediaMode),
        updatedAtEpochMs = now,
        // A refresh of the same incoming session keeps its presentation time.
        incomingPresentedAtEpochMs =
          if (sameSession && existing?.status == "incoming") {
            existing.incomingPresentedAtEpochMs
          } else {
            0L
          },
        accountId = accountId?.trim()?.takeIf { it.isNotEmpty() } ?: if (sameSession) existing?.accountId else null,
        spaceId = spaceId?.trim()?.takeIf { it.isNotEmpty() } ?: if (sameSession) existing?.spaceId else null,
        authSessionId = authSessionId?.trim()?.takeIf { it.isNotEmpty() } ?: if (sameSession) existing?.authSessionId else null,
        authScopeFingerprint =
          authScopeFingerprint.trim().takeIf { it.isNotEmpty() }
            ?: if (sameSession) existing?.authScopeFingerprint else null,
        nativeCallAttemptId = if (sameSession) existing?.nativeCallAttemptId else null,
        privacyMode = privacyMode?.trim()?.takeIf { it.isNotEmpty() } ?: if (sameSession) existing?.privacyMode else null,
        notificationPolicy =
          notificationPolicy?.trim()?.takeIf { it.isNotEmpty() }
            ?: if (sameSession) existing?.notificationPolicy else null,
        actionNonce = resolvedActionNonce,
        canonicalVersion =
          if (incomingVersion > 0L) {
            // A positive supplied version wins; otherwise the same call keeps its stored version
            // and another call starts at 0.
            incomingVersion
          } else if (sameSession) {
            existing?.canonicalVersion ?: 0L
          } else {
            0L
          },
        actionDeadlineEpochMs = resolvedDeadline,
      )
    // Durable save that may switch the stored call. The record's own authSessionId is the expected
    // session, so a record whose session is no longer live is not saved.
    if (!saveLifecycleStateAllowingCallTransition(state, generation, true, authSessionId)) {
      return currentStateOrIdle()
    }
    synchronized(lifecycleLock) {
      // A newer lifecycle operation took over while saving.
      if (generation != lifecycleGeneration) return currentStateOrIdle()
      // The local room flag is reset only while this generation still owns the lifecycle.
      localRoomReady = false
    }
    return state
  }
  // Marks whatever call is stored as left, locally only; no server or RTC call is made. The
  // generation is bumped first, so in-flight operations are cancelled even when nothing is stored
  // and null is returned. Unlike buildLeftState, copy keeps the co-reading id.
  fun markTerminalState(): NativeCallState? {
    val generation = beginLifecycleOperation()
    val existing = stateReader() ?: return null
    val terminalState = existing.copy(status = "left", updatedAtEpochMs = clock())
    if (!saveLifecycleStateIfCurrent(terminalState, generation, true)) return currentStateOrIdle()
    synchronized(lifecycleLock) {
      if (generation != lifecycleGeneration) return currentStateOrIdle()
      localRoomReady = false
    }
    return terminalState
  }
  // Expires the named incoming call once its action window has passed. Any other case returns the
  // stored state unchanged without bumping the generation.
  fun expireIncomingCallIfMatches(
    callSessionId: String,
    expectedAuthSessionId: String? = null,
    nowEpochMs: Long = clock(),
  ): NativeCallState? {
    val currentState = stateReader() ?: return null
    val targetCallSessionId = callSessionId.trim()
    if (currentState.status != "incoming" ||
      currentState.callSessionId?.trim() != targetCallSessionId
    ) {
      return currentState
    }
    // isIncomingCallActionExpired judges against nowEpochMs, which defaults to clock() at call
    // time.
    val isExpired = currentState.isIncomingCallActionExpired(nowEpochMs)
    if (!isExpired) return currentState
    if (
      !stateMatchesExpectedAuthSession(currentState, expectedAuthSessionId) ||
        !isExpectedAuthSessionCurrent(expectedAuthSessionId)
    ) {
      return currentState
    }

    // Bumped only after every check, so an unexpired or foreign call leaves in-flight operations
    // alone.
    val generation = beginLifecycleOperation()
    // buildLeftState drops the co-reading id and keeps the other fields.
    val expiredState = buildLeftState(currentState)
    if (
      !saveLifecycleStateIfCurrent(
        expiredState,
        generation,
        true,
        expectedAuthSessionId,
      )
    ) {
      return currentStateOrIdle()
    }
    return expiredState
  }
  // Records when an incoming call was first shown. The default id is read from the stored state
  // when the call is made.
  fun markIncomingPresented(
    callSessionId: String? = readState()?.callSessionId,
    presentedAtEpochMs: Long = clock(),
  ): NativeCallState? {
    val current = stateReader() ?: return null
    val id = callSessionId?.trim().orEmpty()
    if (current.status != "incoming" || id.isEmpty() || current.callSessionId?.trim() != id) {
      return current
    }
    // Only the first presentation is recorded; later calls return the state unchanged.
    if (current.incomingPresentedAtEpochMs > 0L) return current
    // A non-positive presentation time is replaced by the clock.
    val presented = current.copy(
      incomingPresentedAtEpochMs = if (presentedAtEpochMs > 0L) presentedAtEpochMs else clock(),
      updatedAtEpochMs = clock(),
    )
    // Uses the current generation without bumping it, so presenting the call does not cancel an
    // accept or decline in flight.
    if (!saveLifecycleStateIfCurrent(presented, currentLifecycleGeneration(), true)) return currentStateOrIdle()
    return presented
  }
  // Creates a call on the server and stores it as outgoing. The generation is bumped before the
  // request, so earlier operations become stale. A server failure propagates with nothing stored.
  suspend fun startOutgoing(
    session: NativeAuthSessionSnapshot,
    spaceId: String,
    mediaMode: String,
    coReadingSessionId: String? = null,
    nativeCallAttemptId: String? = null,
  ): NativeCallState {
    val authScopeFingerprint = requireAuthScopeFingerprint(session)
    val generation = beginLifecycleOperation()
    localRoomReady = false
    // A blank space fails here with IllegalStateException, after the generation was already
    // bumped.
    val safeSpaceId =
      spaceId.trim().takeIf { it.isNotEmpty() }
        ?: error("请先完成关系绑定，再发起通话。")
    val safeMediaMode = mediaMode.trim().ifEmpty { "voice" }
    val safeCoReadingSessionId = coReadingSessionId?.trim()?.takeIf { it.isNotEmpty() }
    // Runs outside any lock, so a leave or another call started meanwhile makes the save below
    // fail.
    val created = createCall(session, safeSpaceId, safeMediaMode, safeCoReadingSessionId)
    // The server's media mode wins when it is not blank.
    val resolvedMediaMode = created.mediaMode.takeIf { it.isNotBlank() } ?: safeMediaMode
    val createdState =
      NativeCallState(
        callSessionId = created.id,
        coReadingSessionId = safeCoReadingSessionId,
        mediaMode = resolvedMediaMode,
        status = "outgoing",
        microphoneEnabled = true,
        cameraEnabled = defaultCameraEnabled(resolvedMediaMode),
        speakerEnabled = defaultSpeakerEnabled(resolvedMediaMode),
        updatedAtEpochMs = clock(),
        accountId = session.accountId,
        spaceId = safeSpaceId,
        authSessionId = session.sessionId?.trim()?.takeIf { it.isNotEmpty() },
        authScopeFingerprint = authScopeFingerprint,
        nativeCallAttemptId = nativeCallAttemptId?.trim()?.takeIf { it.isNotEmpty() },
      )
    // No expected auth session is passed, so only the generation gates this save when it replaces
    // another stored call.
    if (!saveLifecycleStateAllowingCallTransition(createdState, generation)) {
      // The server already created the call, so it is cancelled (cancelOutgoing = true) before the
      // current state is returned.
      cleanupServerSessionAfterStaleOperation(session, created.id, true)
      return currentStateOrIdle()
    }
    return createdState
  }
    /**
     * Presents a co-reading call invite that the server has already created. An active call only gets
     * the co-reading session attached; otherwise a new outgoing voice call state is stored.
     */
    fun presentServerCreatedCoReadingInvite(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
        coReadingSessionId: String,
        spaceId: String
    ): NativeCallState {
        // Throws before any state change when the session has no fingerprint or the call,
        // co-reading or space id is blank.
        val normalizedAuthScopeFingerprint = requireAuthScopeFingerprint(session)
        val normalizedSessionId = normalizeCallSessionId(callSessionId)
        val normalizedCoReadingSessionId = coReadingSessionId.trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("共读会话尚未关联通话邀请，请返回后重试。")
        val normalizedSpaceId = spaceId.trim().takeIf { it.isNotEmpty() }
            ?: throw IllegalStateException("关系空间不可用，无法打开共读通话。")
        // The trimmed login session id both guards the operation and is stored as authSessionId.
        val ownerKey = session.sessionId?.trim()?.takeIf { it.isNotEmpty() }
        var operation = beginServerCreatedInviteOperation(
            session = session,
            callSessionId = normalizedSessionId,
            coReadingSessionId = normalizedCoReadingSessionId,
            spaceId = normalizedSpaceId,
            expectedAuthSessionId = ownerKey,
            expectedAuthScopeFingerprint = normalizedAuthScopeFingerprint
        )
        val generation = operation.generation
        val previousState = operation.currentState
        // Continuing the active call reuses its generation, and only the co-reading id and
        // timestamp change. The save throws IllegalStateException if the call changed meanwhile.
        if (previousState.isCallLifecycleActive()) {
            val attachedState = checkNotNull(previousState).copy(
                coReadingSessionId = normalizedCoReadingSessionId,
                updatedAtEpochMs = clock()
            )
            check(saveLifecycleStateIfCurrent(attachedState, generation, durable = true, ownerKey)) {
                "共读通话状态已变化，请返回后重试。"
            }
            return attachedState
        }
        // New invite: the stored state becomes an outgoing voice call with the speaker off, unlike
        // the speaker-on default of the other paths.
        localRoomReady = false
        val state = NativeCallState(
            callSessionId = normalizedSessionId,
            coReadingSessionId = normalizedCoReadingSessionId,
            mediaMode = "voice",
            status = "outgoing",
            microphoneEnabled = true,
            speakerEnabled = false,
            updatedAtEpochMs = clock(),
            accountId = session.accountId,
            spaceId = normalizedSpaceId,
            authSessionId = ownerKey,
            authScopeFingerprint = normalizedAuthScopeFingerprint
        )
        // May replace a stored call that is not active. Throws IllegalStateException when the
        // generation or auth session moved on.
        check(saveLifecycleStateAllowingCallTransition(state, generation, durable = true, ownerKey)) {
            "共读通话状态已变化，请返回后重试。"
        }
        return state
    }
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
        // The fingerprint is required, the target id resolved and the incoming state claimed
        // before the server is contacted.
        val authScopeFingerprint = requireAuthScopeFingerprint(session)
        val targetCallSessionId = normalizeCallSessionId(callSessionId ?: stateReader()?.callSessionId)
        val expectedAuthScopeId = expectedAuthSessionId?.trim()?.takeIf { it.isNotEmpty() }
        // If this is not the matching incoming call, nothing is sent to the server and the current
        // state is returned.
        val operation = beginIncomingLifecycleOperation(
            callSessionId = targetCallSessionId,
            sessionAccountId = session.accountId.trim(),
            expectedAuthSessionId = expectedAuthScopeId,
            expectedAuthScopeFingerprint = authScopeFingerprint,
        ) ?: return currentStateOrIdle()
        val operationGeneration = operation.generation
        val listeningState = operation.currentState
        // Expected auth session for every later guard: the caller's, or else the one stored with
        // the incoming call.
        val acceptedAuthSessionId = expectedAuthScopeId
            ?: listeningState.authSessionId?.trim()?.takeIf { it.isNotEmpty() }
        // An expired invite is marked left locally without calling the server.
        if (listeningState.isIncomingCallActionExpired(clock())) {
            return expireIncomingCall(listeningState, operationGeneration)
        }
        // A failure here propagates without server cleanup. The generation stays bumped and the
        // stored incoming state is unchanged.
        val accepted = acceptCall(session, targetCallSessionId)
        // A blank id from the server falls back to the requested one.
        val acceptedSessionId = accepted.id.trim().ifEmpty { targetCallSessionId }
        // First guard: the lifecycle is still current for the requested call. If not, the session
        // that was just accepted is left on the server.
        if (!canContinueLifecycleOperation(
                generation = operationGeneration,
                callSessionId = targetCallSessionId,
                expectedAuthSessionId = acceptedAuthSessionId,
            )
        ) {
            cleanupServerSessionAfterStaleOperation(session, acceptedSessionId)
            return currentStateOrIdle()
        }
        // Second guard with the server's id, which must also match the stored call. Example:
        // requested c1 and the server returns c2, so c2 is left and the current state returned.
        if (!canContinueLifecycleOperation(
                generation = operationGeneration,
                callSessionId = acceptedSessionId,
                expectedAuthSessionId = acceptedAuthSessionId,
            )
        ) {
            cleanupServerSessionAfterStaleOperation(session, acceptedSessionId)
            return currentStateOrIdle()
        }
        // joinCall plus the RTC-context retries; any failure leaves the server session and
        // rethrows.
        val rtcReadySession = try {
            val joined = joinCall(session, acceptedSessionId)
            resolveRtcReadySession(session, joined, acceptedSessionId)
        } catch (error: Throwable) {
            cleanupServerSessionAfterStaleOperation(session, acceptedSessionId)
            throw error
        }
        val rtcReadySessionId = rtcReadySession.id.trim().ifEmpty { acceptedSessionId }
        // Third guard, after the join round trips that may have spent several retry delays.
        if (!canContinueLifecycleOperation(
                generation = operationGeneration,
                callSessionId = rtcReadySession.id,
                expectedAuthSessionId = acceptedAuthSessionId,
            )
        ) {
            cleanupServerSessionAfterStaleOperation(session, rtcReadySessionId)
            return currentStateOrIdle()
        }
        // Throws when the retries ended without an RTC context; the server session is left first.
        val rtcContext = try {
            requireRtcContext(rtcReadySession)
        } catch (error: Throwable) {
            cleanupServerSessionAfterStaleOperation(session, rtcReadySessionId)
            throw error
        }
        // First non-blank of the joined session's mode, the accepted session's mode, the stored
        // mode, then voice.
        val mediaMode = rtcReadySession.mediaMode
            .ifBlank { accepted.mediaMode }
            .ifBlank { listeningState?.mediaMode ?: "" }
            .ifBlank { "voice" }
        val speakerEnabled = listeningState?.speakerEnabled ?: defaultSpeakerEnabled(mediaMode)
        val now = clock()
        // Stored times are kept if positive. Otherwise the counterpart time comes from the first
        // server session whose startedAt parses.
        val joinedAtEpochMs = listeningState?.joinedAtEpochMs?.takeIf { it > 0L } ?: 0L
        val counterpartConnectedAtEpochMs = listeningState?.counterpartConnectedAtEpochMs?.takeIf { it > 0L }
            ?: resolveConnectedAtEpochMs(listOf(rtcReadySession, accepted))
        // Positional arguments follow NativeCallState's parameter order, so reordering that
        // class's same-typed parameters would misassign these fields without a compile error.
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
        // These flags record how far the RTC join got. The catch block leaves an unfinished join
        // if it is still current, and releases a finished one if it is owned.
        var rtcJoinStarted = false
        var rtcJoinCompleted = false
        try {
            // The connecting state is saved before the RTC join, so observers see connecting while
            // the room opens. A stale save only leaves the server session, since RTC was not
            // touched.
            if (!saveLifecycleStateAllowingCallTransition(
                    state = updatedState,
                    generation = operationGeneration,
                    expectedAuthSessionId = acceptedAuthSessionId,
                )
            ) {
                cleanupServerSessionAfterStaleOperation(session, rtcReadySessionId)
                return currentStateOrIdle()
            }
            // Set before joinRtcOrThrow, so a throw from inside the join still triggers an RTC
            // leave.
            rtcJoinStarted = true
            val request = NativeRtcJoinRequest(
                callSessionId = rtcReadySession.id,
                serverUrl = rtcContext.serverUrl,
                roomName = rtcContext.roomName,
                accessToken = rtcContext.accessToken,
                participantIdentity = rtcContext.participantIdentity,
                mediaMode = mediaMode,
                microphoneEnabled = updatedState.microphoneEnabled,
                cameraEnabled = updatedState.cameraEnabled,
            )
            joinRtcOrThrow(request)
            rtcJoinCompleted = true
            // Both must hold: the generation was current when the join completed, and the stored
            // call is still this one with the same auth session.
            if (markRtcJoinCompleted(operationGeneration) &&
                canContinueLifecycleOperation(
                    generation = operationGeneration,
                    callSessionId = rtcReadySession.id,
                    expectedAuthSessionId = acceptedAuthSessionId,
                )
            ) {
                // The speaker result is computed through the RTC guard. Null means the call moved
                // on during that step, so the room is released and the server session left.
                val resolvedSpeakerEnabled = runRtcControlIfCurrent(updatedState, operationGeneration) {
                    acceptResolvedSpeakerEnabled(mediaMode, speakerEnabled)
                }
                if (resolvedSpeakerEnabled == null) {
                    releaseRtcIfOwned(operationGeneration)
                    cleanupServerSessionAfterStaleOperation(session, rtcReadySessionId)
                    return currentStateOrIdle()
                }
                // Folds in changes saved while RTC was joining, such as toggles or a counterpart
                // connection, and may already promote the status to joined.
                val connectingState = mergePostRtcState(updatedState, resolvedSpeakerEnabled)
                // Durable save. On failure the room and server session are undone, as in the other
                // stale paths.
                if (!saveLifecycleStateIfCurrent(connectingState, operationGeneration, true, acceptedAuthSessionId)) {
                    releaseRtcIfOwned(operationGeneration)
                    cleanupServerSessionAfterStaleOperation(session, rtcReadySessionId)
                    return currentStateOrIdle()
                }
                // A failure to start the foreground call is ignored, and the saved state stands.
                runCatching { startForegroundCall() }
                return connectingState
            }
            // Reached when the join completed but the lifecycle moved on: release the room this
            // generation owns and leave the server session.
            releaseRtcIfOwned(operationGeneration)
            cleanupServerSessionAfterStaleOperation(session, rtcReadySessionId)
            return currentStateOrIdle()
        } catch (error: Throwable) {
            // Roll back the RTC side before releasing the server session.
            if (!rtcJoinCompleted) {
                // An unfinished join is left only while this generation is current, so a newer
                // operation's room is not torn down. A failing leave is swallowed so that the
                // original error is rethrown.
                if (rtcJoinStarted && isCurrentLifecycleGeneration(operationGeneration)) {
                    runCatching { leaveRtcIfCurrent(operationGeneration) }
                }
            } else {
                // A finished join is released only if this generation still owns the room.
                releaseRtcIfOwned(operationGeneration)
            }
            cleanupServerSessionAfterStaleOperation(session, rtcReadySessionId)
            throw error
        }
    }
    // Rejects the named incoming call on the server and stores it as left. The default id is read
    // from the stored state when the call is made.
    suspend fun decline(
        session: NativeAuthSessionSnapshot,
        callSessionId: String? = readState()?.callSessionId,
        canonicalVersion: Long? = null,
        expectedAuthSessionId: String? = null,
    ): NativeCallState {
        val authScopeFingerprint = requireAuthScopeFingerprint(session)
        val requestedCallSessionId = normalizeCallSessionId(callSessionId ?: stateReader()?.callSessionId)
        val expectedSessionId = expectedAuthSessionId?.trim()?.takeIf { it.isNotEmpty() }
        // If this is not the matching incoming call, the current state is returned without any
        // server request.
        val operation = beginIncomingLifecycleOperation(
            callSessionId = requestedCallSessionId,
            sessionAccountId = session.accountId.trim(),
            expectedAuthSessionId = expectedSessionId,
            expectedAuthScopeFingerprint = authScopeFingerprint,
        ) ?: return currentStateOrIdle()
        val lifecycleGeneration = operation.generation
        val currentState = operation.currentState
        // Expected auth session for the guards below: the caller's, or else the stored one.
        val boundAuthSessionId = expectedSessionId ?: currentState?.authSessionId?.trim()?.takeIf { it.isNotEmpty() }
        // An expired invite is marked left locally without a reject request.
        if (currentState.isIncomingCallActionExpired(clock())) {
            return expireIncomingCall(currentState, lifecycleGeneration)
        }
        localRoomReady = false
        // A failure propagates with the generation bumped and the stored incoming state unchanged.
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
        // Built from the stored incoming state, with the server's id as the call id. If that id
        // differs from the stored call, the guarded save refuses it and the current state is
        // returned.
        val nextState = NativeCallState(
            callSessionId = rejectedSession.id,
            mediaMode = currentState?.mediaMode ?: rejectedSession.mediaMode,
            status = "left",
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
        // Durable save, guarded by the bound auth session.
        if (!saveLifecycleStateIfCurrent(nextState, lifecycleGeneration, durable = true, expectedAuthSessionId = boundAuthSessionId)) {
            return currentStateOrIdle()
        }
        return nextState
    }
    // Joins the call on the server and connects RTC. When a step fails or the lifecycle
    // operation goes stale, RTC is released and the server session is cleaned up.
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    suspend fun join(
        session: NativeAuthSessionSnapshot,
        callSessionId: String?,
        expectedSpaceId: String? = null,
        canonicalVersion: Long? = null
    ): NativeCallState {
        val requestedAuthScopeFingerprint = requireAuthScopeFingerprint(session)
        val normalizedCallSessionId = normalizeCallSessionId(
            callSessionId ?: stateReader()?.callSessionId
        )
        val expectedCallAccountId = session.accountId.trim().takeIf { it.isNotEmpty() }
        // If the stored state does not qualify, the current state is returned without any server
        // request.
        val operation = beginJoinLifecycleOperation(
            callSessionId = normalizedCallSessionId,
            sessionAccountId = expectedCallAccountId,
            expectedSpaceId = expectedSpaceId,
            expectedAuthScopeFingerprint = requestedAuthScopeFingerprint
        ) ?: return currentStateOrIdle()
        val lifecycleGeneration = operation.generation
        val currentState = operation.currentState
        // Shadows the parameter with the resolved target space, which may have come from the
        // stored state.
        val expectedSpaceId = operation.expectedSpaceId
        // A failed join request leaves the server session before rethrowing.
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
        // The server must answer for the requested call in the target space. Example: target s1
        // and the server reports s2, so the session is left and the current state returned with
        // local state untouched.
        if (
            resolvedSessionId != normalizedCallSessionId ||
            resolvedSpaceId.isEmpty() ||
            resolvedSpaceId != expectedSpaceId
        ) {
            cleanupServerSessionAfterStaleOperation(session, normalizedCallSessionId)
            return currentStateOrIdle()
        }
        // resolvedSessionId is non-empty after the check above, so this equals it.
        val activeCallSessionId = resolvedSessionId.ifEmpty { normalizedCallSessionId }
        // Only the generation is checked here, because the stored call id may differ when this
        // join replaces another joined call.
        if (!isCurrentLifecycleGeneration(lifecycleGeneration)) {
            cleanupServerSessionAfterStaleOperation(session, activeCallSessionId)
            return currentStateOrIdle()
        }
        val rtcContext = try {
            requireRtcContext(resolvedSession)
        } catch (error: Throwable) {
            cleanupServerSessionAfterStaleOperation(session, activeCallSessionId)
            throw error
        }
        // First non-blank of the server's mode, the stored mode, then voice.
        val mediaMode = resolvedSession.mediaMode
            .ifBlank { currentState?.mediaMode ?: "" }
            .ifBlank { "voice" }
        val speakerEnabled = currentState?.speakerEnabled ?: defaultSpeakerEnabled(mediaMode)
        val nowEpochMs = clock()
        // Positive stored times are kept. Otherwise the counterpart time comes from the server
        // session's startedAt.
        val preservedJoinedAtEpochMs = currentState?.joinedAtEpochMs?.takeIf { it > 0L } ?: 0L
        val preservedCounterpartConnectedAtEpochMs =
            currentState?.counterpartConnectedAtEpochMs?.takeIf { it > 0L }
                ?: resolveConnectedAtEpochMs(listOf(resolvedSession))
        // Positional arguments follow NativeCallState's parameter order. The co-reading id is
        // carried over only if the stored state is this same call.
        val connectingState = NativeCallState(
            resolvedSession.id,
            coReadingSessionIdForCall(
                currentState = currentState,
                nextCallSessionId = resolvedSession.id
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
        var rtcJoinStarted = false
        var rtcJoinCompleted = false
        try {
            // Transition save, because the stored call may be a different joined call that this
            // join replaces. No expected auth session is passed.
            if (!saveLifecycleStateAllowingCallTransition(connectingState, lifecycleGeneration)) {
                cleanupServerSessionAfterStaleOperation(session, activeCallSessionId)
                return currentStateOrIdle()
            }
            // Set before the join, so a throw from inside it still leaves the room.
            rtcJoinStarted = true
            joinRtcOrThrow(
                NativeRtcJoinRequest(
                    callSessionId = resolvedSession.id,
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
            // Stale after completion: release the room if this generation owns it, and leave the
            // server session.
            if (
                !markRtcJoinCompleted(lifecycleGeneration) ||
                !canContinueLifecycleOperation(
                    generation = lifecycleGeneration,
                    callSessionId = resolvedSession.id
                )
            ) {
                releaseRtcIfOwned(lifecycleGeneration)
                cleanupServerSessionAfterStaleOperation(session, activeCallSessionId)
                return currentStateOrIdle()
            }
            // Same guarded speaker resolution as accept, through joinResolvedSpeakerEnabled.
            val resolvedSpeakerEnabled = runRtcControlIfCurrent(
                expectedState = connectingState,
                expectedGeneration = lifecycleGeneration
            ) {
                joinResolvedSpeakerEnabled(
                    mediaMode = mediaMode,
                    speakerEnabled = speakerEnabled
                )
            }
            if (resolvedSpeakerEnabled == null) {
                releaseRtcIfOwned(lifecycleGeneration)
                cleanupServerSessionAfterStaleOperation(session, activeCallSessionId)
                return currentStateOrIdle()
            }
            // Merges changes saved during the join and may promote the status to joined.
            val connectedState = mergePostRtcState(connectingState, resolvedSpeakerEnabled)
            // Non-durable save, unlike accept's final save.
            if (!saveLifecycleStateIfCurrent(connectedState, lifecycleGeneration)) {
                releaseRtcIfOwned(lifecycleGeneration)
                cleanupServerSessionAfterStaleOperation(session, activeCallSessionId)
                return currentStateOrIdle()
            }
            // A failure to start the foreground call is ignored.
            runCatching {
                startForegroundCall()
            }
            return connectedState
        } catch (error: Throwable) {
            // A finished join is released only if it is owned. An unfinished one is left only
            // while still current, with leave errors ignored, and then the server session is left
            // and the original error rethrown.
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
    // Ends the stored call: a server cancel or leave chosen by status, then a durable left state,
    // then an RTC leave. The generation is bumped first, so any in-flight accept or join becomes
    // stale even if this leave returns early.
    suspend fun leave(
        session: NativeAuthSessionSnapshot? = null,
        canonicalVersion: Long? = null,
        expectedAuthSessionId: String? = null,
    ) {
        val generation = beginLifecycleOperation()
        val currentState = stateReader()
        // The guard uses the caller's auth session, else the stored one. With neither, no auth
        // check is made.
        val guardAuthSessionId = expectedAuthSessionId
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: currentState?.authSessionId?.trim()?.takeIf(String::isNotEmpty)
        // With a guard in place, a missing state, a mismatched stored auth session or a session
        // that is no longer live ends the leave here.
        if (guardAuthSessionId != null) {
            if (
                currentState == null ||
                !stateMatchesExpectedAuthSession(currentState, guardAuthSessionId) ||
                !isExpectedAuthSessionCurrent(guardAuthSessionId)
            ) {
                return
            }
        }
        var leaveFailure: Throwable? = null
        val callSessionId = currentState?.callSessionId?.trim().orEmpty()
        // Without a session or a call id no server request is made, but the state is still marked
        // left.
        if (session != null && callSessionId.isNotEmpty()) {
            // Outgoing calls are cancelled and connecting or joined calls are left; incoming and
            // other statuses send nothing.
            when (currentState?.status) {
                "outgoing" -> {
                    try {
                        cancelCall(session, callSessionId)
                    } catch (error: Throwable) {
                        // A 409 meaning the call is already over counts as success. Other failures
                        // are held until local cleanup is done.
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
        // Even with nothing stored, this saves a left state with a null call id, because
        // canContinueLifecycleOperation accepts an empty store when the auth session is current.
        val savedState = saveLifecycleStateIfCurrent(
            state = buildLeftState(currentState, canonicalVersion),
            generation = generation,
            durable = true,
            expectedAuthSessionId = guardAuthSessionId,
        )
        // A newer operation took over, so the method returns quietly and any held server error is
        // not thrown.
        if (!savedState) {
            return
        }
        synchronized(lifecycleLock) {
            if (generation != lifecycleGeneration) {
                return
            }
            localRoomReady = false
        }
        // The room is left for joined or connecting calls, or whenever the injected reader reports
        // a room, and only while this generation is current. A failing leaveCall propagates before
        // any held server error.
        val shouldLeaveRtc =
            currentState?.status == "joined" ||
                currentState?.status == "connecting" ||
                roomActiveReader()
        if (shouldLeaveRtc) {
            leaveRtcIfCurrent(generation)
        }
        // A held server error surfaces only after local state and RTC are already torn down.
        leaveFailure?.let { throw it }
    }
    // Works like leave, but only when the stored call still has expectedState's identity, and its
    // server requests use the header-aware endpoints. Returns false when the call no longer
    // matches or another operation took over, and true after a complete leave. A held server error
    // is thrown after local cleanup.
    suspend fun leaveIfMatches(
        expectedState: NativeCallState,
        session: NativeAuthSessionSnapshot,
        relationshipHeaders: Map<String, String>? = null,
    ): Boolean {
        // The identity check and generation bump happen in one lock, and the state read there is
        // used from here on.
        val lifecycleGuard = beginLifecycleOperationIfStateMatches(expectedState) ?: return false
        val generation = lifecycleGuard.first
        val currentState = lifecycleGuard.second
        val callSessionId = currentState.callSessionId?.trim().orEmpty()
        var leaveFailure: Throwable? = null
        // session is required, so only the call id gates the server request; incoming and other
        // statuses send nothing.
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
        // No auth session is passed, because the identity check above already compared
        // authSessionId and fingerprint.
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
        // Same RTC rule as in leave.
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
    // Server-only cleanup of a call snapshot that belongs to the given login session; it reads and
    // changes no local state or generation. Returns false when the snapshot does not match the
    // session or its status has nothing to clean up. Otherwise it returns whether the server
    // request succeeded.
    suspend fun cleanupServerCallAtSessionBoundary(
        expectedState: NativeCallState,
        session: NativeAuthSessionSnapshot,
        relationshipHeaders: Map<String, String>? = null
    ): Boolean {
        val callSessionId = expectedState.callSessionId
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: return false
        // The snapshot's account must equal the session's account after trimming, so a null
        // account never matches.
        if (expectedState.accountId?.trim() != session.accountId.trim()) return false
        val expectedSessionId = expectedState.authSessionId
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        val currentSessionId = session.sessionId
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        // A snapshot bound to an auth session needs that exact session, while an unbound one
        // passes this step.
        if (expectedSessionId != null && expectedSessionId != currentSessionId) return false
        val expectedFingerprint = expectedState.authScopeFingerprint
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        // The live session must yield a fingerprint.
        val currentFingerprint = session.nativeSessionScopeFingerprint() ?: return false
        // A state without a fingerprint is only accepted when its auth session id matches.
        if (expectedFingerprint != currentFingerprint) {
            // Example: snapshot fingerprint f1 against live f2 fails. A snapshot with no
            // fingerprint but auth session a, checked against live session a, passes.
            if (
                expectedFingerprint != null ||
                expectedSessionId == null ||
                expectedSessionId != currentSessionId
            ) return false
        }
        val expectedSpaceId = expectedState.spaceId
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        // When the relationship-space header is present, it must agree with the snapshot's space.
        // If either side is missing, the check is skipped.
        val authoritativeSpaceId = relationshipHeaders
            ?.get("x-pelvania-relationship-space-id")
            ?.trim()
            ?.takeIf(String::isNotEmpty)
        if (
            expectedSpaceId != null &&
            authoritativeSpaceId != null &&
            authoritativeSpaceId != expectedSpaceId
        ) {
            return false
        }
        // Outgoing snapshots cancel the invite and connecting or joined ones leave it. Any other
        // status returns false without a request.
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
    // Saves the new microphone flag first, then applies it to RTC in a live call. On an RTC
    // failure the previous state is saved back and the error rethrown.
    suspend fun setMicrophoneEnabled(enabled: Boolean): NativeCallState {
        val expectedState = stateReader() ?: throw IllegalStateException("Call state is unavailable.")
        // Current generation without a bump, so the toggle does not cancel an accept or join in
        // flight.
        val baseGeneration = currentLifecycleGeneration()
        if (expectedState.microphoneEnabled == enabled) return expectedState
        val nextState = expectedState.copy(
            microphoneEnabled = enabled,
            updatedAtEpochMs = clock()
        )
        // Guarded save; a stale lifecycle returns the live state without touching RTC.
        if (!saveLifecycleStateIfCurrent(nextState, baseGeneration)) {
            return currentStateOrIdle()
        }
        // With no joined call or active room there is nothing to drive. The stored flag is what
        // accept and join put into their RTC join request.
        if (expectedState.status != "joined" && !roomActiveReader()) return nextState
        // expectedState still passes the RTC guard after the save, because sameCallIdentity
        // ignores media flags and timestamps.
        try {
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
    // The header-aware endpoint is used only when headers are non-empty and that endpoint was
    // injected; otherwise leaveCallOnServer is used.
    private suspend fun leaveCallOnServerWithHeadersIfAvailable(
        session: NativeAuthSessionSnapshot,
        callSessionId: String,
        relationshipHeaders: Map<String, String>?
    ): NativeCallSession {
        val safeRelationshipHeaders = relationshipHeaders?.takeIf(Map<String, String>::isNotEmpty)
        return if (safeRelationshipHeaders != null && leaveCallOnServerWithHeaders != null) {
            leaveCallOnServerWithHeaders.invoke(session, callSessionId, safeRelationshipHeaders)
        } else {
            leaveCallOnServer(session, callSessionId)
        }
    }
    // Same choice for cancelling, falling back to cancelCall.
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
  private val stateLock = Any()
  // Turning the camera on needs a video call; turning it off downgrades the call to voice.
  // If the RTC side fails, the previous state is restored and the error is rethrown.
  suspend fun setCameraEnabled(enabled: Boolean): NativeCallState {
      val current = stateReader() ?:
        throw IllegalStateException("Call state is unavailable.")
      // Current generation without a bump; an unchanged flag returns at once.
      val generation = currentLifecycleGeneration()
      if (current.cameraEnabled == enabled) return current
      // This check runs before anything is saved, so a voice call is left untouched.
      if (enabled && !isNativeCallVideoMediaMode(current.mediaMode)) {
        throw IllegalStateException("当前通话已切为语音，如需视频请挂断后重新发起。")
      }
      if (!enabled) return downgradeToVoiceMode()
      // Enabling marks the camera on and promotes the media mode to its video form.
      val next = current.copy(
        cameraEnabled = enabled,
        mediaMode = promoteNativeCallMediaModeToVideo(current.mediaMode),
        updatedAtEpochMs = clock(),
      )
      // Every mutation below only proceeds if a new lifecycle has not started meanwhile.
      if (!saveLifecycleStateIfCurrent(next, generation)) return currentStateOrIdle()
      // Live call: remote video is switched on through the guard, and a null result means the call
      // moved on.
      if (current.status == "joined" || roomActiveReader()) {
        try {
          runRtcControlIfCurrent(current, generation) {
            setRemoteVideoEnabledCall(enabled)
          } ?: return currentStateOrIdle()
        } catch (throwable: Throwable) {
          // Besides restoring the saved state, remote video is re-applied as the previous media
          // mode implies. Errors from that restore are ignored so the original error surfaces.
          saveLifecycleStateIfCurrent(current, generation)
          runCatching {
            runRtcControlIfCurrent(current, generation) {
              setRemoteVideoEnabledCall(defaultCameraEnabled(current.mediaMode))
            }
          }
          throw throwable
        }
      } else {
        // Not live: remote video is still set to match the new mode through the guard, which needs
        // the stored call to be unchanged.
        runRtcControlIfCurrent(current, generation) {
          setRemoteVideoEnabledCall(defaultCameraEnabled(next.mediaMode))
        } ?: return currentStateOrIdle()
      }
      return next
  }
    // Demotes the media mode to voice and turns the camera off, saving first and then applying the
    // change to RTC.
    suspend fun downgradeToVoiceMode(): NativeCallState {
        val previous = stateReader() ?: throw IllegalStateException("Call state is unavailable.")
        val expectedGeneration = currentLifecycleGeneration()
        val next = previous.copy(
            mediaMode = demoteNativeCallMediaModeToVoice(previous.mediaMode),
            cameraEnabled = false,
            updatedAtEpochMs = clock(),
        )
        if (next == previous) {
            return previous
        }
        if (!saveLifecycleStateIfCurrent(next, expectedGeneration)) {
            return currentStateOrIdle()
        }
        // Live call: remote video is turned off, and so is the local camera if it was on. Both
        // happen inside one guarded block, so they see the same lifecycle.
        val applied = if (previous.status == "joined" || roomActiveReader()) {
            try {
                runRtcControlIfCurrent(previous, expectedGeneration) {
                    setRemoteVideoEnabledCall(false)
                    if (previous.cameraEnabled) {
                        setCameraEnabledCall(false)
                    }
                }
            } catch (error: Throwable) {
                // Roll back to the previous state and try to restore remote video before rethrowing.
                saveLifecycleStateIfCurrent(previous, expectedGeneration)
                runCatching {
                    runRtcControlIfCurrent(previous, expectedGeneration) {
                        setRemoteVideoEnabledCall(defaultCameraEnabled(previous.mediaMode))
                    }
                }
                throw error
            }
        } else {
            // Not live: only remote video is turned off.
            runRtcControlIfCurrent(previous, expectedGeneration) {
                setRemoteVideoEnabledCall(false)
            }
        }
        // Null from the guard means the call moved on, so the live state is returned instead of
        // next.
        if (applied == null) {
            return currentStateOrIdle()
        }
        return next
    }
    // In a live call, the RTC layer reports the speaker state it actually applied, and that value
    // is stored. Otherwise the request is stored as given. Example: asking for true while RTC
    // returns false stores false, or nothing new if false was already stored.
    suspend fun setSpeakerEnabled(enabled: Boolean): NativeCallState {
        val previous = stateReader() ?: throw IllegalStateException("Call state is unavailable.")
        val expectedGeneration = currentLifecycleGeneration()
        val applied = if (previous.status == "joined" || roomActiveReader()) {
            runRtcControlIfCurrent(previous, expectedGeneration) {
                setSpeakerEnabledCall(enabled)
            } ?: return currentStateOrIdle()
        } else {
            enabled
        }
        // No change means no save, and the stored state is returned.
        if (previous.speakerEnabled == applied) {
            return previous
        }
        val next = previous.copy(speakerEnabled = applied, updatedAtEpochMs = clock())
        return if (saveLifecycleStateIfCurrent(next, expectedGeneration)) next else currentStateOrIdle()
    }
    // Maps an audio route onto the stored speaker flag; the route id itself is not stored, and
    // blank ids are ignored.
    suspend fun selectAudioRoute(routeId: String): NativeCallState {
        val previous = stateReader() ?: throw IllegalStateException("Call state is unavailable.")
        val expectedGeneration = currentLifecycleGeneration()
        val normalizedRouteId = routeId.trim()
        if (normalizedRouteId.isEmpty()) {
            return previous
        }
        // Live call: the RTC selector reports whether the speaker is now in use.
        val applied = if (previous.status == "joined" || roomActiveReader()) {
            runRtcControlIfCurrent(previous, expectedGeneration) {
                selectAudioRouteCall(normalizedRouteId)
            } ?: return currentStateOrIdle()
        } else {
            // Not live: the flag is true only for an id that nativeRtcAudioRouteTypeForId classes
            // as SPEAKER.
            nativeRtcAudioRouteTypeForId(normalizedRouteId) == NativeRtcAudioRouteType.SPEAKER
        }
        if (previous.speakerEnabled == applied) {
            return previous
        }
        val next = previous.copy(speakerEnabled = applied, updatedAtEpochMs = clock())
        return if (saveLifecycleStateIfCurrent(next, expectedGeneration)) next else currentStateOrIdle()
    }
    // Only the stored media mode changes. No RTC control is called and the camera flag is kept.
    fun promoteVideoExperience(): NativeCallState? {
        val current = stateReader() ?: return null
        val generation = currentLifecycleGeneration()
        if (current.isVideoCallExperience()) return current
        val updated = current.copy(
            mediaMode = promoteNativeCallMediaModeToVideo(current.mediaMode),
            updatedAtEpochMs = clock(),
        )
        if (!saveLifecycleStateIfCurrent(updated, generation)) {
            return currentStateOrIdle()
        }
        return updated
    }
    // Records that the other party connected and may promote the call to joined. Only connecting
    // or joined calls are touched, and the auth checks run before the generation is read.
    fun markCounterpartConnected(
        connectedAtEpochMs: Long? = null,
        canonicalVersion: Long? = null,
        expectedAuthSessionId: String? = null,
    ): NativeCallState? {
        val current = stateReader() ?: return null
        if (!stateMatchesExpectedAuthSession(current, expectedAuthSessionId)) return current
        if (!isExpectedAuthSessionCurrent(expectedAuthSessionId)) return current
        val generation = currentLifecycleGeneration()
        if (current.status != "joined" &&
            current.status != "connecting"
        ) {
            return current
        }
        val observedAtMs = clock()
        val localRoomActive = hasActiveRoom()
        // Connected time: the supplied positive value, else the stored one, else now when a local
        // room is active. Otherwise it stays 0 and the state is returned unchanged.
        val effectiveConnectedAtMs = connectedAtEpochMs
            ?.takeIf { it > 0L }
            ?: current.counterpartConnectedAtEpochMs.takeIf { it > 0L }
            ?: if (localRoomActive) observedAtMs else 0L
        if (effectiveConnectedAtMs <= 0L) return current
        // Joined when a local room is active, or when the call was already joined with a join
        // time. Example: connecting, no local room and a supplied 1000 give connecting with
        // counterpart time 1000 and join time 0.
        val nextStatus = if (
            localRoomActive ||
            (current.status == "joined" && current.joinedAtEpochMs > 0L)
        ) {
            "joined"
        } else {
            "connecting"
        }
        // A joined status needs a join time, so 0 becomes now; an existing positive time is never
        // moved.
        val nextJoinedAtMs = if (nextStatus == "joined") {
            current.joinedAtEpochMs.takeIf { it > 0L } ?: observedAtMs
        } else {
            current.joinedAtEpochMs.takeIf { it > 0L } ?: 0L
        }
        // If nothing changed and the version is not newer, there is no write.
        if (
            current.status == nextStatus &&
            current.joinedAtEpochMs == nextJoinedAtMs &&
            current.counterpartConnectedAtEpochMs == effectiveConnectedAtMs &&
            (canonicalVersion == null || canonicalVersion <= current.canonicalVersion)
        ) {
            return current
        }
        val updated = current.copy(
            status = nextStatus,
            joinedAtEpochMs = nextJoinedAtMs,
            counterpartConnectedAtEpochMs = effectiveConnectedAtMs,
            updatedAtEpochMs = observedAtMs,
            canonicalVersion = maxOf(current.canonicalVersion, canonicalVersion ?: 0L),
        )
        // Durable save, guarded by the current generation and the expected auth session.
        if (
            !saveLifecycleStateIfCurrent(
                state = updated,
                generation = generation,
                durable = true,
                expectedAuthSessionId = expectedAuthSessionId,
            )
        ) {
            return currentStateOrIdle()
        }
        return updated
    }
    // Switches cameras only when the camera is on and the call is live; otherwise the state is
    // returned untouched.
    suspend fun switchCamera(): NativeCallState {
        val current = stateReader() ?: error("Call state is unavailable.")
        val generation = currentLifecycleGeneration()
        if (!current.cameraEnabled || (current.status != "joined" && !roomActiveReader())) {
            return current
        }
        // switchCameraCall returns Unit, so any non-null result means the guarded call ran and the
        // call is still current.
        val completed = runRtcControlIfCurrent(current, generation) {
            switchCameraCall()
        } != null
        if (!completed) return currentStateOrIdle()
        // Only the timestamp changes, so observers are told of the switch.
        val updated = current.copy(updatedAtEpochMs = clock())
        if (!saveLifecycleStateIfCurrent(updated, generation)) {
            return currentStateOrIdle()
        }
        return updated
    }
    // Persistence from the lifecycle paths funnels through here under lifecycleLock, so writes and
    // listener calls happen in save order.
    private fun saveState(state: NativeCallState, durable: Boolean = false) {
        synchronized(lifecycleLock) {
            if (durable) {
                // A durable save needs durableStateSaver not to return false, and a missing saver
                // counts as success. A failure throws IllegalStateException before stateSaver or
                // the listener runs.
                check(durableStateSaver?.invoke(state) != false) {
                    "Call state could not be durably persisted."
                }
            }
            stateSaver(state)
            onStateChanged(state)
        }
    }
    // Returns the co-reading id to keep for nextCallSessionId. It takes the live stored state's id
    // if that is the same call, else currentState's if that is the same call, else null. Example:
    // stored c1 with r1 and next c2 gives null.
    private fun coReadingSessionIdForCall(
        currentState: NativeCallState?,
        nextCallSessionId: String?,
    ): String? {
        val normalizedCallSessionId = nextCallSessionId?.trim().orEmpty()
        if (normalizedCallSessionId.isEmpty()) return null
        val matchingState = stateReader()?.takeIf {
            it.callSessionId?.trim() == normalizedCallSessionId
        } ?: currentState
        return matchingState
            ?.takeIf { it.callSessionId?.trim() == normalizedCallSessionId }
            ?.coReadingSessionId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }
    // Confirms the local room is up, marks the call joined and sets localRoomReady. Only
    // connecting or joined calls change.
    fun markLocalRoomReady(joinedAtEpochMs: Long = clock()): NativeCallState? {
        val current = stateReader() ?: return null
        val generation = currentLifecycleGeneration()
        if (current.status != "connecting" && current.status != "joined") {
            return current
        }
        // An existing positive join time is kept over the argument.
        val effectiveJoinedAtEpochMs =
            current.joinedAtEpochMs.takeIf { it > 0L } ?: joinedAtEpochMs
        // Already joined at that time: there is no save, and the flag is set only if the
        // generation is still current.
        if (
            current.status == "joined" &&
            current.joinedAtEpochMs == effectiveJoinedAtEpochMs
        ) {
            return synchronized(lifecycleLock) {
                if (generation != lifecycleGeneration) {
                    currentStateOrIdle()
                } else {
                    localRoomReady = true
                    current
                }
            }
        }
        val updated = current.copy(
            status = "joined",
            updatedAtEpochMs = clock(),
            joinedAtEpochMs = effectiveJoinedAtEpochMs,
        )
        // Non-durable guarded save. The flag is set only after it succeeds and the generation is
        // rechecked.
        if (!saveLifecycleStateIfCurrent(updated, generation)) {
            return currentStateOrIdle()
        }
        return synchronized(lifecycleLock) {
            if (generation != lifecycleGeneration) {
                currentStateOrIdle()
            } else {
                localRoomReady = true
                updated
            }
        }
    }
    // Returns the current state whether or not the replacement happened.
    fun replaceCoReadingSessionId(coReadingSessionId: String): NativeCallState {
        replaceCoReadingSessionIdDurably(coReadingSessionId)
        return currentStateOrIdle()
    }
    // Returns false for a blank id, no stored state, a call that is not connecting or joined, a
    // stale lifecycle, or a durable write that throws.
    fun replaceCoReadingSessionIdDurably(coReadingSessionId: String): Boolean {
        val normalized = coReadingSessionId.trim()
        if (normalized.isEmpty()) return false
        val current = stateReader() ?: return false
        val generation = currentLifecycleGeneration()
        if (current.status != "connecting" && current.status != "joined") {
            return false
        }
        val updated = current.copy(
            coReadingSessionId = normalized,
            updatedAtEpochMs = clock(),
        )
        // runCatching turns a failed durable save into false rather than an exception.
        return runCatching {
            saveLifecycleStateIfCurrent(updated, generation, durable = true)
        }.getOrDefault(false)
    }
    // Only raises the stored version. Null or non-positive input returns the stored state,
    // possibly null. Example: stored 4 with input 6 saves 6; input 3 returns the stored state.
    fun advanceCanonicalVersion(canonicalVersion: Long?): NativeCallState? {
        if (canonicalVersion == null || canonicalVersion <= 0L) return stateReader()
        val current = stateReader() ?: return null
        if (canonicalVersion <= current.canonicalVersion) return current
        val generation = currentLifecycleGeneration()
        val updated = current.copy(
            canonicalVersion = canonicalVersion,
            updatedAtEpochMs = clock(),
        )
        if (!saveLifecycleStateIfCurrent(updated, generation, durable = true)) {
            return currentStateOrIdle()
        }
        return updated
    }
    // Left state for currentState: the co-reading id is dropped, flags and timestamps are kept,
    // and the version is the larger of stored and supplied. With no state, the ids are null and
    // defaults apply.
    private fun buildLeftState(
        currentState: NativeCallState?,
        canonicalVersion: Long? = null,
    ): NativeCallState {
        return NativeCallState(
            callSessionId = currentState?.callSessionId,
            coReadingSessionId = null,
            mediaMode = currentState?.mediaMode,
            status = "left",
            microphoneEnabled = currentState?.microphoneEnabled ?: true,
            cameraEnabled = currentState?.cameraEnabled ?: false,
            speakerEnabled = currentState?.speakerEnabled ?: false,
            updatedAtEpochMs = clock(),
            incomingPresentedAtEpochMs = currentState?.incomingPresentedAtEpochMs ?: 0L,
            joinedAtEpochMs = currentState?.joinedAtEpochMs ?: 0L,
            counterpartConnectedAtEpochMs = currentState?.counterpartConnectedAtEpochMs ?: 0L,
            accountId = currentState?.accountId,
            spaceId = currentState?.spaceId,
            authSessionId = currentState?.authSessionId,
            nativeCallAttemptId = currentState?.nativeCallAttemptId,
            privacyMode = currentState?.privacyMode,
            notificationPolicy = currentState?.notificationPolicy,
            canonicalVersion = maxOf(
                currentState?.canonicalVersion ?: 0L,
                canonicalVersion ?: 0L,
            ),
            authScopeFingerprint = currentState?.authScopeFingerprint,
        )
    }
    // Trims the id and rejects a blank one with IllegalStateException.
    private fun normalizeCallSessionId(callSessionId: String?): String {
        val normalizedCallSessionId = callSessionId?.trim().orEmpty()
        check(normalizedCallSessionId.isNotEmpty()) {
            "当前通话邀请已经失效，请回到聊天页重试。"
        }
        return normalizedCallSessionId
    }
    // The camera starts on only for modes that isNativeCallVideoMediaMode accepts.
    internal fun defaultCameraEnabled(mediaMode: String?): Boolean {
        return isNativeCallVideoMediaMode(mediaMode)
    }
    // Combines the state built before the RTC join with changes saved while the join ran. Live
    // values are taken only from a stored state for the same call.
    private fun mergePostRtcState(
        baseState: NativeCallState,
        speakerEnabled: Boolean,
    ): NativeCallState {
        val updatedAtEpochMs = clock()
        val liveState = stateReader()
            ?.takeIf { it.callSessionId?.trim() == baseState.callSessionId?.trim() }
        // A positive live counterpart time wins; otherwise the base state's time is used.
        val counterpartConnectedAtEpochMs =
            liveState?.let {
                it.counterpartConnectedAtEpochMs.takeIf { value -> value > 0L }
                    ?: baseState.counterpartConnectedAtEpochMs
            } ?: baseState.counterpartConnectedAtEpochMs
        // Joined once the counterpart has connected or the live state already says joined;
        // otherwise connecting. Example: a base with no counterpart time and a live time of 1700
        // gives joined.
        val status = if (
            counterpartConnectedAtEpochMs > 0L ||
            liveState?.status == "joined"
        ) {
            "joined"
        } else {
            "connecting"
        }
        // Microphone and camera toggles made during the join survive, and the speaker takes the
        // resolved value. A joined status with no join time gets now.
        return baseState.copy(
            status = status,
            microphoneEnabled = liveState?.microphoneEnabled ?: baseState.microphoneEnabled,
            cameraEnabled = liveState?.cameraEnabled ?: baseState.cameraEnabled,
            speakerEnabled = speakerEnabled,
            updatedAtEpochMs = updatedAtEpochMs,
            joinedAtEpochMs = liveState?.joinedAtEpochMs?.takeIf { it > 0L }
                ?: baseState.joinedAtEpochMs.takeIf { it > 0L }
                ?: if (status == "joined") updatedAtEpochMs else 0L,
            counterpartConnectedAtEpochMs = counterpartConnectedAtEpochMs,
            incomingPresentedAtEpochMs =
                liveState?.incomingPresentedAtEpochMs ?: baseState.incomingPresentedAtEpochMs,
        )
    }
    // Shared by accept and decline: clears the local room flag and saves a durable left state,
    // guarded by the given generation.
    private fun expireIncomingCall(
        currentState: NativeCallState,
        generation: Long,
    ): NativeCallState {
        localRoomReady = false
        val expiredState = buildLeftState(currentState)
        if (!saveLifecycleStateIfCurrent(expiredState, generation, durable = true)) {
            return currentStateOrIdle()
        }
        return expiredState
    }
    private fun resolveConnectedAtEpochMs(
        runningSessions: List<NativeCallSession>,
    ): Long {
        // The first session whose startedAt parses wins; unparsable values are skipped, and if
        // none parses the result is 0.
        return runningSessions.firstNotNullOfOrNull { session ->
            session.startedAt?.let(::parseIsoEpochMs)
        } ?: 0L
    }
    // Re-joins the call until the server hands out an RTC context or the attempts run out.
    private suspend fun resolveRtcReadySession(
        session: NativeAuthSessionSnapshot,
        initialSession: NativeCallSession,
        fallbackCallSessionId: String,
    ): NativeCallSession {
        var nextSession = initialSession
        if (nextSession.rtcContext != null) {
            return nextSession
        }

        // At least one attempt is made even if a lower count is configured. With the defaults, up
        // to three more join requests follow, with 150 ms before the second and third, so at most
        // 300 ms of waiting. A throw from joinCall propagates.
        repeat(rtcContextRetryAttempts.coerceAtLeast(1)) { attemptIndex ->
            val callSessionId = nextSession.id.trim().ifEmpty { fallbackCallSessionId }
            if (attemptIndex > 0 && rtcContextRetryDelayMs > 0L) {
                delay(rtcContextRetryDelayMs)
            }
            // Each retry uses the last response's id, or the fallback when that id is blank.
            nextSession = joinCall(session, callSessionId)
            if (nextSession.rtcContext != null) {
                return nextSession
            }
        }

        // May return without an RTC context, in which case requireRtcContext then throws.
        return nextSession
    }
    private fun requireRtcContext(
        callSession: NativeCallSession,
    ): NativeRtcContext {
        return callSession.rtcContext
            ?: throw IllegalStateException("通话房间还没准备好，请稍后再试。")
    }
    // Blank or unparsable text returns null instead of throwing.
    private fun parseIsoEpochMs(value: String): Long? {
        val normalized = value.trim().takeIf { it.isNotEmpty() } ?: return null
        return runCatching { Instant.parse(normalized).toEpochMilli() }.getOrNull()
    }
    // Treats a 409 whose trimmed, lowercased message contains one of the listed phrases as a call
    // that has already ended. Any other error, including other 409s, is a real failure.
    private fun isBenignTerminalConflict(error: Throwable): Boolean {
        val apiException = error as? NativeAuthApiException ?: return false
        if (apiException.statusCode != 409) {
            return false
        }

        val normalizedMessage = apiException.message?.trim()?.lowercase().orEmpty()
        return normalizedMessage.contains("call session is not leaveable") ||
            normalizedMessage.contains("call session is no longer ringing") ||
            normalizedMessage.contains("endpoint is not an active participant in this call")
    }
    // Runs under rtcLifecycleMutex, so the join cannot overlap an RTC leave or a guarded control.
    private suspend fun joinRtcOrThrow(
        request: NativeRtcJoinRequest,
    ) {
        rtcLifecycleMutex.withLock {
            try {
                joinRtc(request)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                // A room that can't start (no WebRTC native library, say) fails the join like a
                // server that can't be reached.
                throw IllegalStateException(
                    buildRtcJoinFailureMessage(request.serverUrl, error),
                    error,
                )
            }
        }
    }
    // Example: a target of host:443 and a cause message of timeout give "Call RTC server is
    // unavailable (host:443). timeout". With neither, the message is "Call RTC join failed."
    private fun buildRtcJoinFailureMessage(
        serverUrl: String,
        error: Throwable,
    ): String {
        val target = describeNetworkTarget(serverUrl)
        val detail = error.message?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            target != null && detail != null ->
                "Call RTC server is unavailable ($target). $detail"
            target != null ->
                "Call RTC server is unavailable ($target)."
            detail != null ->
                "Call RTC join failed. $detail"
            else ->
                "Call RTC join failed."
        }
    }
    // Returns host:port for a URL that java.net.URL can parse, using the protocol's default port
    // (443 for https) when none is given. A scheme without a registered handler makes the
    // constructor throw, and null is returned.
    private fun describeNetworkTarget(url: String): String? {
        val normalized = url.trim().ifEmpty { return null }
        val parsed = runCatching { URL(normalized) }.getOrNull() ?: return null
        val host = parsed.host.trim().ifEmpty { return null }
        // URL.port is -1 when no port is given. If defaultPort is also -1, only the host is
        // returned.
        val port = if (parsed.port >= 0) parsed.port else parsed.defaultPort
        return if (port > 0) {
            "$host:$port"
        } else {
            host
        }
    }
    // The speaker defaults to on for every media mode.
    private fun defaultSpeakerEnabled(mediaMode: String?): Boolean {
        return true
    }
    // Pairs the generation a begin helper produced with the state it was checked against.
    private data class IncomingLifecycleOperation(
        val generation: Long,
        val currentState: NativeCallState,
    )
    // expectedSpaceId holds the resolved target space, which is never blank.
    private data class JoinLifecycleOperation(
        val generation: Long,
        val currentState: NativeCallState,
        val expectedSpaceId: String,
    )
    // currentState is null when nothing was stored.
    private data class ServerCreatedInviteOperation(
        val generation: Long,
        val currentState: NativeCallState?,
    )
}
