/*
 * Holds the call screen's state and turns each user or realtime event into repository calls,
 * followed by a rebuild of the UI state from the repository's stored call state. Most actions run
 * through launchAction. It raises the in-flight flag, turns any non-cancellation exception into an
 * error on a fresh snapshot, and lowers the flag at the end. Co-reading changes go through
 * launchCoReading, which stamps each change with a generation number so that only the newest
 * change writes its session. Completing a together reading uploads the clip, completes the session
 * and saves a draft, then starts a fresh together session and removes the draft. The top-level
 * helpers map control actions, preview states, counterpart names and terminal event types to the
 * values the screen uses.
 */
package com.pelvania.mobile.call

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.auth.NativeCoReadingRecordedClip
import com.pelvania.mobile.chat.CoReadingAudioRecorder
import com.pelvania.mobile.chat.CoReadingDraft
import com.pelvania.mobile.chat.CoReadingDraftStage
import com.pelvania.mobile.chat.isTogetherCoReadingSessionMode
import com.pelvania.mobile.chat.CoReadingDraftStore
import com.pelvania.mobile.chat.CoReadingRepository
import com.pelvania.mobile.releaseUiFailureMessage
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The call screen's state holder: every call action goes through the repository, then the screen
 * state is rebuilt from the stored call state. A failed action keeps the call and shows its message.
 */
class NativeCallViewModel internal constructor(
    internal val repository: NativeCallRepository,
    internal val coReadingRepository: CoReadingRepository?,
    internal val recorder: CoReadingAudioRecorder,
    private val counterpartReader: () -> NativeCallCounterpartPresentation,
    internal val draftStore: CoReadingDraftStore,
    private val spaceIdReader: () -> String? = { null },
) : ViewModel() {
    // The single writable source of screen state; every method replaces the whole value with a new
    // copy instead of changing fields in place.
    internal val _state = MutableStateFlow(NativeCallUiState())
    val state: StateFlow<NativeCallUiState> = _state.asStateFlow()
    // Supplies the draft timestamp in completeCoReadingIfPossible; as a lambda it reads the time
    // at each call, not once at construction.
    internal val clock: () -> Long = { System.currentTimeMillis() }

    /** Bumped by every co-reading change, so a slower earlier one no longer writes the state. */
    internal var coReadingMutationGeneration: Long = 0L

    // The last invite that was started, for retryInvite.
    private var lastInvite: (() -> Job)? = null

    // Rebuilds the UI state: call state and room activity are read again from the repository,
    // counterpart and capability flags are recomputed, and the co-reading and recording fields
    // default to what is on screen now. The error defaults to null, so any snapshot without an
    // explicit message clears the previous error. Fields not named here, such as actionInFlight
    // and terminalReason, carry over from the current state.
    internal fun snapshotState(
        coReadingSession: NativeCoReadingSession? = _state.value.coReadingSession,
        showVideoSurface: Boolean = _state.value.showVideoSurface,
        recording: Boolean = _state.value.recording,
        recordingStartLineIndex: Int = _state.value.recordingStartLineIndex,
        highlightedLineIndex: Int = _state.value.highlightedLineIndex,
        actionErrorMessage: String? = null,
    ): NativeCallUiState {
        // If counterpartReader throws, the result is null, so the name and avatar go blank instead
        // of the snapshot failing.
        val counterpart = runCatching(counterpartReader).getOrNull()
        // The three co-reading capability flags are false when there is no co-reading repository;
        // content switching also needs a session on screen.
        return _state.value.copy(
            callState = repository.readState(),
            roomActive = repository.hasActiveRoom(),
            actionErrorMessage = actionErrorMessage,
            coReadingSession = coReadingSession,
            counterpartDisplayName = counterpart?.displayName,
            counterpartAvatarUrl = counterpart?.avatarUrl,
            showVideoSurface = showVideoSurface,
            recording = recording,
            recordingStartLineIndex = recordingStartLineIndex,
            highlightedLineIndex = highlightedLineIndex,
            coReadingResetAvailable = coReadingRepository?.supportsCanonicalTakeRestart == true,
            coReadingSpeedControlAvailable = coReadingRepository?.supportsCanonicalControl == true,
            coReadingContentSwitchAvailable = coReadingSession?.let { coReadingRepository?.supportsContentSwitch(it) } == true,
        )
    }

    // snapshotState with all defaults: it keeps the current co-reading and recording fields and
    // clears any error.
    internal fun snapshotWithCurrentPresentation(): NativeCallUiState = snapshotState()

    /** The co-reading session linked to the call, read again from the server; null when none or the lookup fails. */
    internal suspend fun hydrateLinkedCoReadingSessionForState(
        state: NativeCallState?,
        @Suppress("UNUSED_PARAMETER") restoreCoverage: Boolean,
    ): NativeCoReadingSession? {
        // A null, empty or whitespace-only id means no linked session, e.g. "  " trims to empty
        // and returns null before any lookup.
        val coReadingSessionId = state?.coReadingSessionId?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Cancellation is rethrown so the coroutine still stops; any other failure, or a missing
        // co-reading repository, yields null.
        return runCatching { coReadingRepository?.getSession(coReadingSessionId) }
            .onFailure { if (it is CancellationException) throw it }.getOrNull()
    }

    // Used after leaving or declining: it drops the co-reading session, hides video, clears the
    // recording flag and clears the error, but keeps the highlight and the recording start index.
    internal fun dismissedLeaveState(): NativeCallUiState =
        snapshotState(coReadingSession = null, showVideoSurface = false, recording = false)

    // Runs a repository action on viewModelScope. The in-flight flag is raised and the old error
    // cleared before the block, and the flag is lowered in finally on every path, including
    // cancellation. Cancellation is rethrown untouched. Any other exception replaces the state
    // with a fresh snapshot carrying the text releaseUiFailureMessage builds from the error and
    // failureMessage.
    private fun launchAction(failureMessage: String, block: suspend () -> Unit): Job = viewModelScope.launch {
        _state.value = _state.value.copy(actionInFlight = true, actionErrorMessage = null)
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The snapshot re-reads the repository, so the screen shows whatever call state the
            // failed action left behind.
            _state.value = snapshotState(actionErrorMessage = releaseUiFailureMessage(error, failureMessage))
        } finally {
            _state.value = _state.value.copy(actionInFlight = false)
        }
    }

    // Re-reads the repository without running any action; this also clears the current error.
    fun refresh() {
        _state.value = snapshotWithCurrentPresentation()
    }

    /** A call missing its space cannot start; the relationship space comes from spaceIdReader. */
    fun start(session: NativeAuthSessionSnapshot, mediaMode: String, nativeCallAttemptId: String?): Job =
        also { lastInvite = { start(session, mediaMode, nativeCallAttemptId) } }.launchAction("通话暂时无法发起，请稍后再试。") {
            // By now start has stored itself in lastInvite, so even a start that fails here can be
            // retried. The space is read when the action runs; null or blank throws through
            // error(), and launchAction shows that text as the error.
            val spaceId = spaceIdReader()?.trim()?.takeIf { it.isNotEmpty() }
                ?: error("请先完成关系绑定后再发起通话。")
            // With no attempt id from the caller a random UUID is used, so each retry with a null
            // id sends a new one.
            startOutgoingCallAndUpdateState(
                session = session,
                spaceId = spaceId,
                mediaMode = mediaMode,
                nativeCallAttemptId = nativeCallAttemptId ?: UUID.randomUUID().toString(),
            )
        }

    fun accept(session: NativeAuthSessionSnapshot): Job =
        launchAction("暂时无法接听，请稍后再试。") { acceptSnapshot(session) }

    fun decline(session: NativeAuthSessionSnapshot): Job =
        launchAction("暂时无法拒接，请稍后再试。") { declineSessionAndReset(session) }

    // The incoming call is expired only if it matches the stored call id; with no stored call an
    // empty id is passed. The leave happens without an auth session.
    fun declineIncoming(): Job = launchAction("暂时无法拒接，请稍后再试。") {
        repository.expireIncomingCallIfMatches(repository.readState()?.callSessionId.orEmpty())
        repository.leave()
        _state.value = dismissedLeaveState()
    }

    // Cancelling an outgoing call is a leave without an auth session.
    fun cancelOutgoing(): Job = leave(null)

    fun leave(session: NativeAuthSessionSnapshot?): Job = launchAction("暂时无法挂断，请稍后再试。") {
        repository.leave(session)
        _state.value = dismissedLeaveState()
    }

    /** After an unexpected disconnect, a connecting or joined call without a room is joined again. */
    fun resumeIfNeeded(session: NativeAuthSessionSnapshot): Job = launchAction("通话恢复失败，请稍后再试。") {
        val current = repository.readState()
        // Only a connecting or joined call with no active room is rejoined; any other status, or a
        // room that is still up, just refreshes the state.
        if (current != null && current.status in setOf("connecting", "joined") && !repository.hasActiveRoom()) {
            val joined = repository.join(session, current.callSessionId, current.spaceId)
            // The room is marked ready only when the join result is still an active call; either
            // way the snapshot below shows the repository's state after the join.
            if (isActiveNativeCallState(joined)) repository.markLocalRoomReady()
        }
        _state.value = snapshotWithCurrentPresentation()
    }

    fun toggleMicrophone(): Job = launchAction("麦克风暂时无法切换。") {
        // Flips the stored microphone flag. With no stored call the microphone counts as on, so
        // !(null ?: true) turns it off.
        toggleMicrophoneRefresh(!(repository.readState()?.microphoneEnabled ?: true))
    }

    fun toggleSpeaker(): Job = launchAction("扬声器暂时无法切换。") {
        // With no stored call the speaker counts as off, so the toggle turns it on.
        toggleSpeakerRefresh(!(repository.readState()?.speakerEnabled ?: false))
    }

    fun toggleCamera(): Job = launchAction("摄像头暂时无法切换。") {
        // With no stored call the camera counts as off, so the toggle asks to enable it.
        toggleCameraRefresh(!(repository.readState()?.cameraEnabled ?: false))
    }

    fun switchCamera(): Job = launchAction("摄像头暂时无法切换。") { switchCameraRefresh() }

    fun rotateCamera(): Job = switchCamera()

    /** Starts the last invite again after it failed. */
    fun retryInvite(): Job? = lastInvite?.invoke()

    // Clears only the error message, without re-reading the repository.
    fun clearInviteError() {
        _state.value = _state.value.copy(actionErrorMessage = null)
    }

    // Media errors share the same error field as invite errors.
    fun clearMediaError() = clearInviteError()

    // Overwrites the error without a snapshot, so the call state on screen stays as it was.
    fun reportMediaError(message: String) {
        _state.value = _state.value.copy(actionErrorMessage = message)
    }

    /** The connected call's video surface left the screen: the call goes on without it. */
    fun reportConnectedSurfaceDetached() {
        // Re-snapshots so the call state is fresh while the video surface is hidden; this also
        // clears any error.
        _state.value = snapshotState(showVideoSurface = false)
    }

    fun selectAudioRoute(routeId: String): Job = launchAction("音频线路暂时无法切换。") {
        // The route id is trimmed before it is applied.
        applySelectedAudioRoute(routeId.trim())
    }

    fun requestDegradeToAudio(): Job = launchAction("暂时无法切换为语音通话。") { downgradeAfterRemoteCameraDisabled() }

    // This runs directly rather than through launchAction, so an exception from the repository
    // reaches the caller and no in-flight flag is shown.
    fun promoteToVideoExperience() {
        repository.promoteVideoExperience()
        _state.value = snapshotWithCurrentPresentation()
    }

    fun markCounterpartConnected() {
        repository.markCounterpartConnected()
        _state.value = snapshotWithCurrentPresentation()
    }

    fun toggleVideoSurface() {
        // Purely local: the repository is not read and the error message is kept.
        _state.value = _state.value.copy(showVideoSurface = !_state.value.showVideoSurface)
    }

    /** Realtime terminal events (ended, handled elsewhere, …) keep their outcome on screen. */
    fun applyTerminalEvent(eventType: String) {
        // terminalReason survives later snapshots, because snapshotState copies the current state;
        // only clearTerminalReason resets it.
        _state.value = snapshotState().copy(terminalReason = eventType)
    }

    fun clearTerminalReason() {
        _state.value = snapshotState().copy(terminalReason = null)
    }

    fun acknowledgeInviteOutcome() = clearTerminalReason()

    fun presentCoReadingInvite(session: NativeCoReadingSession) {
        // This does not bump coReadingMutationGeneration, so a co-reading change already in flight
        // can still overwrite this session when it finishes.
        _state.value = snapshotState(coReadingSession = session, highlightedLineIndex = session.cursorLineIndex)
    }

    /** The call the server opened for a together reading, presented as this device's outgoing invite. */
    fun startCoReadingCall(session: NativeAuthSessionSnapshot, linked: NativeCoReadingSession): Job =
        launchAction("共读通话暂时无法发起，请稍后再试。") {
            // A blank spaceId on the linked session falls back to spaceIdReader. A missing call id
            // becomes an empty string, which the consistency check in startCoReadingCallInvite
            // then compares against.
            startCoReadingCallInvite(session, linked.callSessionId.orEmpty(), linked, linked.spaceId.ifBlank { spaceIdReader().orEmpty() })
        }

    // Wraps a co-reading repository change in launchAction. A missing repository or a missing
    // session on screen fails through checkNotNull with failureMessage, which then shows as the
    // error.
    private fun launchCoReading(
        failureMessage: String,
        change: suspend (CoReadingRepository, String) -> NativeCoReadingSession,
    ): Job = launchAction(failureMessage) {
        // The generation is taken before any suspension. If this change gets 4 and another starts
        // with 5 while it waits, this one returns without writing and only the result of change 5
        // lands.
        val generation = ++coReadingMutationGeneration
        val coReading = checkNotNull(coReadingRepository) { failureMessage }
        // The session id is read when the change runs, not when the action was requested.
        val sessionId = checkNotNull(_state.value.coReadingSession?.id) { failureMessage }
        val next = change(coReading, sessionId)
        // A superseded change still completes its server call; only its state write is skipped.
        if (generation != coReadingMutationGeneration) return@launchAction
        // After each accepted change the highlight follows the server's cursor line.
        _state.value = snapshotState(coReadingSession = next, highlightedLineIndex = next.cursorLineIndex)
    }

    fun startCoReadingCountdown(): Job =
        launchCoReading("共读暂时无法开始。") { repo, id -> repo.startCountdownSession(id) }

    fun cancelCoReadingCountdown(): Job =
        launchCoReading("共读倒计时暂时无法取消。") { repo, id -> repo.cancelCountdownSession(id) }

    fun setCoReadingScrollSpeed(speed: Float): Job =
        launchCoReading("共读速度暂时无法调整。") { repo, id -> repo.setScrollSpeed(id, speed.toDouble()) }

    fun switchCoReadingContent(): Job =
        launchCoReading("共读内容暂时无法切换。") { repo, id -> repo.switchContent(id) }

    fun restartCoReadingTake(): Job =
        launchCoReading("共读暂时无法重录。") { repo, id -> repo.restartTakeSession(id) }

    // Negative positions are clamped to 0 before reaching the server; seeking a preview does the
    // same.
    fun rewindCoReadingTo(position: Int): Job =
        launchCoReading("共读暂时无法回退。") { repo, id -> repo.rewindSession(id, position.coerceAtLeast(0)) }

    fun playCoReadingPreview(): Job =
        launchCoReading("试听暂时无法播放。") { repo, id -> repo.playPreviewSession(id) }

    fun pauseCoReadingPreview(): Job =
        launchCoReading("试听暂时无法暂停。") { repo, id -> repo.pausePreviewSession(id) }

    fun seekCoReadingPreview(position: Int): Job =
        launchCoReading("试听暂时无法跳转。") { repo, id -> repo.seekPreviewSession(id, position.coerceAtLeast(0)) }

    fun discardCoReadingPreview(): Job =
        launchCoReading("试听暂时无法丢弃。") { repo, id -> repo.discardSession(id) }

    /** Recording starts or pauses at the highlighted line. */
    fun toggleCoReadingRecording(): Job = launchCoReading("共读录音暂时无法切换。") { repo, id ->
        val line = _state.value.highlightedLineIndex.coerceAtLeast(0)
        // The recording flag flips only after the server call returns, so if it throws the flag
        // stays as it was. The flag is written even when a newer change later causes the session
        // write to be skipped.
        if (_state.value.recording) {
            repo.pauseSession(id, line).also { _state.value = _state.value.copy(recording = false) }
        } else {
            repo.startRecordingSession(id, line).also {
                // recordingStartLineIndex records where this take began; pausing leaves it
                // unchanged.
                _state.value = _state.value.copy(recording = true, recordingStartLineIndex = line)
            }
        }
    }

    // Bumps the generation at once, so any co-reading change already in flight no longer writes
    // its session; this runs outside launchAction, without the in-flight flag.
    fun completeCoReadingIfReady(): Job = viewModelScope.launch { completeCoReadingIfReady(++coReadingMutationGeneration) }

    fun sendPreparedCoReadingRecording(): Job = viewModelScope.launch {
        // Nothing happens without a session on screen, and only then is the generation bumped.
        val linkedSession = _state.value.coReadingSession ?: return@launch
        sendPreparedCoReadingRecording(++coReadingMutationGeneration, linkedSession)
    }

    /** The session on screen, with this device's recording stopped so its clip is complete. */
    internal suspend fun prepareCoReadingSessionForExplicitCompletion(
        @Suppress("UNUSED_PARAMETER") mutationGeneration: Long,
    ): NativeCoReadingSession? {
        val session = _state.value.coReadingSession ?: return null
        // This device's recorder is stopped for the session, if it is recording; the screen
        // session itself is returned unchanged.
        if (recorder.isRecording()) recorder.stopForOwner(session.id)
        return session
    }

    // Prefers the repository's current account and falls back to the session initiator; a blank
    // initiator gives null.
    internal fun localDraftAccountId(session: NativeCoReadingSession): String? =
        coReadingRepository?.currentAccountId ?: session.initiatorAccountId.ifBlank { null }

    // Prefers the session's own space and falls back to spaceIdReader.
    internal fun localDraftSpaceId(session: NativeCoReadingSession): String? =
        session.spaceId.ifBlank { null } ?: spaceIdReader()

    /** This device's draft of a together reading, only when it was saved for the same account and space. */
    internal suspend fun readScopedTogetherDraft(session: NativeCoReadingSession): CoReadingDraft? {
        // Only together-mode sessions have scoped drafts.
        if (!isTogetherCoReadingSessionMode(session.mode)) return null
        // A null account or space in the draft matches anything, but a set value must equal the
        // local one; e.g. a draft saved under another account is ignored.
        return draftStore.read(session.id)?.takeIf { draft ->
            (draft.accountId == null || draft.accountId == localDraftAccountId(session)) &&
                (draft.spaceId == null || draft.spaceId == localDraftSpaceId(session))
        }
    }

    /** Segments kept in the draft fill a session that came back from the server without them. */
    internal suspend fun restorePersistedCoReadingCoverage(
        session: NativeCoReadingSession,
        draft: CoReadingDraft? = null,
    ): NativeCoReadingSession {
        // A draft passed in is used instead of reading the store; with no draft at all the session
        // comes back as is.
        val persisted = draft ?: readScopedTogetherDraft(session) ?: return session
        // Server segments are never overwritten: the draft only fills an empty list, and an empty
        // draft changes nothing.
        if (session.segments.isNotEmpty() || persisted.segments.isEmpty()) return session
        // The cursor takes the farther of the two, e.g. a session at 3 and a draft at 7 give 7.
        return session.copy(
            segments = persisted.segments,
            cursorLineIndex = maxOf(session.cursorLineIndex, persisted.cursorLineIndex),
        )
    }

    /**
     * Publishes the reading (the clip is uploaded first when there is one), then opens the next
     * together session in its place. The draft records the publication, so a retry does not publish
     * twice. Null when a newer co-reading change took over.
     */
    internal suspend fun completeCoReadingIfPossible(
        session: NativeCoReadingSession,
        clip: NativeCoReadingRecordedClip?,
        mutationGeneration: Long,
    ): NativeCoReadingSession? {
        // Without a co-reading repository nothing is published.
        val coReading = coReadingRepository ?: return null
        if (clip != null) {
            // The session id is passed as the upload's idempotency identity, so repeated uploads
            // for one session share it.
            val mediaKey = coReading.uploadRecordedClip(clip, spaceId = localDraftSpaceId(session), idempotencyIdentity = session.id)
            // A zero or negative duration is sent as null.
            coReading.completeSession(session.id, mediaKey, clip.durationMs.takeIf { it > 0 })
            // The draft is saved only after the server accepts completion, with stage
            // COMPLETED_PENDING_REPLACEMENT, the clip, the media key and the segments.
            draftStore.save(
                CoReadingDraft(
                    session.id, session.callSessionId, session.mode, CoReadingDraftStage.COMPLETED_PENDING_REPLACEMENT,
                    clip, mediaKey, clock(), session.cursorLineIndex, session.segments,
                    accountId = localDraftAccountId(session), spaceId = localDraftSpaceId(session),
                ),
            )
        }
        // If a newer co-reading change has started since the caller took its generation, this
        // stops after publishing and leaves the draft in place.
        if (mutationGeneration != coReadingMutationGeneration) return null
        // Without a clip nothing is uploaded or saved, and the session goes straight to
        // replacement.
        return recoverPendingTogetherReplacement(session, CoReadingDraftStage.COMPLETED_PENDING_REPLACEMENT, mutationGeneration)
    }

    /** A published or discarded together reading is replaced by a fresh session, and its draft is dropped. */
    internal suspend fun recoverPendingTogetherReplacement(
        session: NativeCoReadingSession,
        @Suppress("UNUSED_PARAMETER") stage: CoReadingDraftStage,
        mutationGeneration: Long,
    ): NativeCoReadingSession? {
        // The fresh session is started and the draft removed regardless of generation; only the
        // return value depends on it.
        val next = coReadingRepository?.startFreshTogetherSession(session.id) ?: return null
        draftStore.remove(session.id)
        return next.takeIf { mutationGeneration == coReadingMutationGeneration }
    }

    /** A control change from the partner reloads the shared session it names. */
    fun handleCoReadingControlSynced(event: NativeCoReadingControlSyncEvent): Job {
        // An event for another session, or with no session on screen, returns an already completed
        // Job and changes nothing.
        if (_state.value.coReadingSession?.id != event.sessionId) return Job().apply { complete() }
        // The reload goes through launchCoReading, so it also bumps the generation and keeps any
        // slower earlier change from writing.
        return launchCoReading("共读状态暂时无法同步。") { repo, id -> repo.getSession(id) }
    }
}

/**
 * Wraps isCallLifecycleActive for a call state that may be null.
 */
internal fun isActiveNativeCallState(state: NativeCallState?): Boolean = state.isCallLifecycleActive()

/**
 * These are the same six event types that terminalToastMessageForEventType maps to a message.
 */
internal val SOFT_TERMINAL_EVENT_TYPES: Set<String> = setOf(
    "handled_elsewhere",
    "rejected",
    "declined",
    "cancelled",
    "missed",
    "ended",
)

/**
 * Matching ignores case and surrounding spaces, e.g. " Start_Recording " becomes "resume"; an
 * unknown action comes back trimmed but keeps its case.
 */
internal fun normalizeNativeCoReadingControlAction(action: String): String {
    return when (action.trim().lowercase()) {
        "start_recording",
        "resume_recording",
        -> "resume"
        "pause_recording" -> "pause"
        "pause_preview" -> "pause_preview"
        "play_preview" -> "play_preview"
        "seek_preview" -> "seek_preview"
        "rewind_to_segment" -> "rewind"
        "finish_recording" -> "preview"
        else -> action.trim()
    }
}

/**
 * True for "preview" or "previewing" in any case; null gives false.
 */
fun isNativeCoReadingPreviewState(controlState: String?): Boolean {
    return controlState.equals("preview", ignoreCase = true)
        || controlState.equals("previewing", ignoreCase = true)
}

/**
 * The remark wins over the display name, and blank values become null; e.g. a remark of "  " with
 * name "x" gives "x".
 */
fun resolveNativeCallCounterpartPresentation(
    displayName: String?,
    remark: String?,
    avatarUrl: String?,
): NativeCallCounterpartPresentation {
    val normalizedDisplayName = displayName?.trim().orEmpty().ifBlank { null }
    val normalizedRemark = remark?.trim().orEmpty().ifBlank { null }
    return NativeCallCounterpartPresentation(
        displayName = normalizedRemark ?: normalizedDisplayName,
        avatarUrl = avatarUrl?.trim().orEmpty().ifBlank { null },
    )
}

/**
 * A room counts only when the flag is set and the status is connecting or joined; a null call
 * state gives false.
 */
fun hasActiveNativeCallRoom(
    callState: NativeCallState?,
    roomActive: Boolean,
): Boolean {
    if (!roomActive) {
        return false
    }
    val status = callState?.status ?: return false
    return status == "connecting" || status == "joined"
}

/**
 * Matching ignores case and surrounding spaces; unknown types give null.
 */
fun terminalToastMessageForEventType(eventType: String): String? {
    return when (eventType.trim().lowercase()) {
        "missed" -> "通话未接通"
        "rejected", "declined" -> "通话已拒绝"
        "cancelled" -> "通话已取消"
        "ended" -> "通话已结束"
        "handled_elsewhere" -> "通话已在其他设备接起"
        else -> null
    }
}
