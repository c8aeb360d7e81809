package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeCallSession

// Lifecycle-state updates: promoting a call to video, marking the counterpart or local room as
// connected, switching the camera, and building or merging call state.
class NativeCallRepository(
    private val stateReader: () -> NativeCallState?,
    private val stateSaver: (NativeCallState) -> Unit,
    private val durableStateSaver: ((NativeCallState) -> Boolean)? = null,
    private val roomActiveReader: () -> Boolean,
    private val switchCameraCall: suspend () -> Unit,
    private val onStateChanged: (NativeCallState) -> Unit = {},
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val lifecycleLock = Any()
    private var lifecycleGeneration: Long = 0
    private var localRoomReady = false

    fun promoteVideoExperience(): NativeCallState? {
        val current = stateReader() ?: return null
        // The generation is read before the state is inspected and is handed to the save, so the
        // save is tied to the lifecycle that produced this state.
        val generation = currentLifecycleGeneration()
        if (current.isVideoCallExperience()) return current
        val updated = current.copy(
            mediaMode = current.mediaMode.promoteNativeCallMediaModeToVideo(),
            updatedAtEpochMs = clock(),
        )
        if (!saveLifecycleStateIfCurrent(updated, generation)) {
            return currentStateOrIdle()
        }
        return updated
    }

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
        // The connected time falls back from the argument to the stored time and then to now, but
        // only while the local room is active. With no argument, a stored 0 and no active room,
        // the result is 0 and nothing is written.
        val effectiveConnectedAtMs = connectedAtEpochMs
            ?.takeIf { it > 0L }
            ?: current.counterpartConnectedAtEpochMs.takeIf { it > 0L }
            ?: if (localRoomActive) observedAtMs else 0L
        if (effectiveConnectedAtMs <= 0L) return current
        // The call becomes "joined" only when the local room is active or it was already joined
        // with a join time. Otherwise a counterpart connection alone keeps it "connecting".
        val nextStatus = if (
            localRoomActive ||
            (current.status == "joined" && current.joinedAtEpochMs > 0L)
        ) {
            "joined"
        } else {
            "connecting"
        }
        val nextJoinedAtMs = if (nextStatus == "joined") {
            current.joinedAtEpochMs.takeIf { it > 0L } ?: observedAtMs
        } else {
            current.joinedAtEpochMs.takeIf { it > 0L } ?: 0L
        }
        // If nothing would change and the offered version is not newer, the write is skipped.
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
        if (
            !saveLifecycleStateIfCurrent(
                state = updated,
                generation = generation,
                durable = true,
                expectedAuthSessionId = expectedAuthSessionId,
            )
        ) {
            // A lost save returns whatever is now stored, or idle, instead of the rejected update.
            return currentStateOrIdle()
        }
        return updated
    }

    suspend fun switchCamera(): NativeCallState {
        // Throws IllegalStateException when no state exists, unlike the other updates, which
        // return null.
        val current = stateReader() ?: error("Call state is unavailable.")
        val generation = currentLifecycleGeneration()
        // Nothing happens while the camera is off, or while the call is neither joined nor backed
        // by an active room.
        if (!current.cameraEnabled || (current.status != "joined" && !roomActiveReader())) {
            return current
        }
        // A null result from the RTC call means it did not complete for this generation.
        val completed = runRtcControlIfCurrent(current, generation) {
            switchCameraCall()
        } != null
        if (!completed) return currentStateOrIdle()
        val updated = current.copy(updatedAtEpochMs = clock())
        if (!saveLifecycleStateIfCurrent(updated, generation)) {
            return currentStateOrIdle()
        }
        return updated
    }

    private fun saveState(state: NativeCallState, durable: Boolean = false) {
        synchronized(lifecycleLock) {
            if (durable) {
                // A durable saver that returns false throws IllegalStateException. A null saver
                // passes. The durable write runs first, so a failure leaves stateSaver and
                // listeners untouched.
                check(durableStateSaver?.invoke(state) != false) {
                    "Call state could not be durably persisted."
                }
            }
            stateSaver(state)
            onStateChanged(state)
        }
    }

    private fun coReadingSessionIdForCall(
        currentState: NativeCallState?,
        nextCallSessionId: String?,
    ): String? {
        val normalizedCallSessionId = nextCallSessionId?.trim().orEmpty()
        if (normalizedCallSessionId.isEmpty()) return null
        // The live state is preferred when its trimmed call session id matches. The id is returned
        // only from a matching state and only if it is non-blank.
        val matchingState = stateReader()?.takeIf {
            it.callSessionId?.trim() == normalizedCallSessionId
        } ?: currentState
        return matchingState
            ?.takeIf { it.callSessionId?.trim() == normalizedCallSessionId }
            ?.coReadingSessionId
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    fun markLocalRoomReady(joinedAtEpochMs: Long = clock()): NativeCallState? {
        val current = stateReader() ?: return null
        val generation = currentLifecycleGeneration()
        if (current.status != "connecting" && current.status != "joined") {
            return current
        }
        // The earliest join time is kept. Already joined at 1000, a call with 2000 still yields
        // 1000.
        val effectiveJoinedAtEpochMs =
            current.joinedAtEpochMs.takeIf { it > 0L } ?: joinedAtEpochMs
        // When the call is already joined at that time, nothing is saved and only the ready flag
        // is set.
        if (
            current.status == "joined" &&
            current.joinedAtEpochMs == effectiveJoinedAtEpochMs
        ) {
            return synchronized(lifecycleLock) {
                // The flag is set under the lock and only if no lifecycle change happened since
                // the generation was read.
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

    fun replaceCoReadingSessionId(coReadingSessionId: String): NativeCallState {
        // The Boolean result is dropped, and the caller gets whatever state is stored afterwards.
        replaceCoReadingSessionIdDurably(coReadingSessionId)
        return currentStateOrIdle()
    }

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
        // This turns the exception from a failed durable save into false.
        return runCatching {
            saveLifecycleStateIfCurrent(updated, generation, durable = true)
        }.getOrDefault(false)
    }

    fun advanceCanonicalVersion(canonicalVersion: Long?): NativeCallState? {
        // Null or non-positive versions return the stored state, possibly null, without writing.
        if (canonicalVersion == null || canonicalVersion <= 0L) return stateReader()
        val current = stateReader() ?: return null
        // Only strictly newer versions are saved.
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

    private fun buildLeftState(
        currentState: NativeCallState?,
        canonicalVersion: Long? = null,
    ): NativeCallState {
        // The co-reading session is dropped. With no prior state, the defaults are microphone on,
        // camera off and speaker off.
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

    private fun normalizeCallSessionId(callSessionId: String?): String {
        val normalizedCallSessionId = callSessionId?.trim().orEmpty()
        check(normalizedCallSessionId.isNotEmpty()) {
            "当前通话邀请已经失效，请回到聊天页重试。"
        }
        return normalizedCallSessionId
    }

    internal fun defaultCameraEnabled(mediaMode: String): Boolean {
        return mediaMode.isNativeCallVideoMediaMode()
    }

    private fun mergePostRtcState(
        baseState: NativeCallState,
        speakerEnabled: Boolean,
    ): NativeCallState {
        val updatedAtEpochMs = clock()
        // Live state counts only for the same trimmed call session id.
        val liveState = stateReader()
            ?.takeIf { it.callSessionId?.trim() == baseState.callSessionId?.trim() }
        val counterpartConnectedAtEpochMs =
            liveState?.let {
                // A live connected time of 0 falls back to the base state's time.
                it.counterpartConnectedAtEpochMs.takeIf { value -> value > 0L }
                    ?: baseState.counterpartConnectedAtEpochMs
            } ?: baseState.counterpartConnectedAtEpochMs
        val status = if (
            counterpartConnectedAtEpochMs > 0L ||
            liveState?.status == "joined"
        ) {
            "joined"
        } else {
            "connecting"
        }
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

    private fun expireIncomingCall(
        currentState: NativeCallState,
        generation: Long,
    ): NativeCallState {
        // The flag is cleared even when the save below loses to a newer generation.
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
        // Uses the first session whose startedAt yields a time. The result is 0 when none does,
        // including for an empty list.
        return runningSessions.firstNotNullOfOrNull { session ->
            session.startedAt?.let(::parseIsoEpochMs)
        } ?: 0L
    }

}
