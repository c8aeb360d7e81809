/*
 * Drives the co-reading reader screen by holding a single CoReadingUiState flow and moving a
 * reading session from draft selection through start, recording, preview, publishing, discard or
 * close. Network calls go to the repository, audio capture to the recorder, and resumable progress
 * to the draft store. Most user actions run through a mutex taken without waiting, so one mutation
 * runs at a time and a call made while another is running gets back an already-completed Job. Most
 * mutations capture readerGeneration and the active session id before they suspend, and they write
 * results only if both are unchanged afterwards, so a closed, discarded or replaced session never
 * receives stale results. Publishing saves a draft at each stage (CAPTURED, UPLOADED,
 * TAKES_REGISTERED), which lets a retried publish skip the steps a previous attempt already
 * finished.
 */
package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import com.pelvania.mobile.releaseCoReadingFailureMessage
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import com.pelvania.mobile.auth.NativeCoReadingDraftCard
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.releaseUiFailureMessage
import com.pelvania.mobile.auth.NativeCoReadingRecordedClip
import com.pelvania.mobile.auth.NativeCoReadingSnapshot
import kotlinx.coroutines.sync.withLock
import com.pelvania.mobile.auth.NativeCoReadingSegment
import java.util.concurrent.CancellationException
import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionStore
import com.pelvania.mobile.session.SessionMirrorStore
import java.util.Locale
import kotlinx.coroutines.CoroutineStart

/**
 * The injectable dispatcher and clock make the view model testable; the clock supplies recording
 * anchors, local segment ids, draft timestamps, launch request tokens and publication tokens. The
 * context factory passes FileCoReadingDraftStore; without it the default NoopCoReadingDraftStore
 * is used.
 */
internal class CoReadingViewModel(
    internal val repository: CoReadingRepository,
    internal val recorder: CoReadingAudioRecorder,
    private val dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
    private val clock: () -> Long = System::currentTimeMillis,
    internal val draftStore: CoReadingDraftStore = NoopCoReadingDraftStore,
) : ViewModel() {
    /**
     * Staleness counter. Work that suspends captures it first and discards its result if the value
     * has changed. It is bumped by cancelSessionWork, startSingleReader, a successful
     * completeSolo, closeReader, discardActiveSession and debugSetActiveSession.
     */
    internal var readerGeneration = 0L

    /**
     * Set once by cancelSessionWork. It makes that call idempotent and tells runAction to leave
     * the state untouched once the view model has been torn down.
     */
    private var sessionWorkCancelled = false

    /**
     * A private scope rather than the lifecycle one, so cancelSessionWork can cancel it directly.
     * With SupervisorJob, a failing child coroutine does not cancel its siblings.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    /**
     * Every write replaces the whole value with a copy. Methods reread _state.value after each
     * suspension rather than reuse an earlier copy wherever they must keep changes made by other
     * calls in the meantime.
     */
    internal val _state = MutableStateFlow(CoReadingUiState())

    val state: StateFlow<CoReadingUiState> = _state.asStateFlow()

    /**
     * Guards the reader mutations. launchLockedCoReadingMutation only tries it and drops the call
     * if it is busy, while closeReader waits on it so that its cleanup runs after the current
     * mutation.
     */
    internal val coReadingMutationMutex = Mutex()

    /**
     * False when there is no active session; otherwise the repository decides for that particular
     * session.
     */
    val supportsContentSwitch: Boolean
        get() = _state.value.activeSession?.let(repository::supportsContentSwitch) == true

    val supportsCanonicalControl: Boolean
        get() = repository.supportsCanonicalControl

    /**
     * Final teardown, also reached from onCleared. After scope.cancel() the scope accepts no
     * further work, so later launches on this view model do not run.
     */
    fun cancelSessionWork() {
        if (sessionWorkCancelled) return
        sessionWorkCancelled = true
        // The generation is bumped first, so any coroutine that is still finishing sees a mismatch
        // and skips its state writes.
        readerGeneration += 1
        scope.cancel()
        // The recorder is released for the active session before the reset below, because after
        // that reset the session id can no longer be read from the state.
        _state.value.activeSession?.id?.let(recorder::releaseOwner)
        _state.value = CoReadingUiState()
    }

    /**
     * The generation is captured outside the lock. If a reader is started, closed or discarded
     * while the snapshot loads, the result is dropped, but runAction still clears busy.
     */
    fun loadSnapshot(): Job {
        val generation = readerGeneration
        return launchLockedCoReadingMutation {
            runAction {
                val snapshot = repository.loadSnapshot()
                if (readerGeneration == generation) {
                    _state.value = _state.value.copy(snapshot = snapshot)
                }
            }
        }
    }

    fun createDraft(
        entrySource: CoReadingEntrySource = CoReadingEntrySource.DUAL_CHAT_FUNCTION,
    ): Job {
        // Runs directly on the scope, not through the mutation mutex, so it can overlap a locked
        // mutation; the returned snapshot is written without a generation check.
        return scope.launch {
            runAction {
                val snapshot = repository.createDraft(entrySource = entrySource)
                _state.value = _state.value.copy(snapshot = snapshot)
            }
        }
    }

    fun refreshDraft(
        draftId: String? = _state.value.snapshot?.draftCard?.draftId,
    ): Job {
        // The id is trimmed and blank values are rejected before anything launches. For example, "
        // d1 " becomes "d1", while null or "   " returns a completed Job. The default argument
        // reads the snapshot at call time.
        val normalizedDraftId = draftId?.trim()?.takeIf(String::isNotEmpty) ?: return completedJob()
        return scope.launch {
            runAction {
                val snapshot = repository.refreshDraft(normalizedDraftId)
                _state.value = _state.value.copy(snapshot = snapshot)
            }
        }
    }

    /**
     * Replaces the text of an active session. The call is refused while recording, and the result
     * is applied only if the same session is still active when the server answers.
     */
    fun switchContent(): Job {
        val current = _state.value.activeSession ?: return completedJob()
        // Even the unsupported case goes through the lock, so the error message is not shown if
        // another mutation is running at that moment.
        if (!repository.supportsContentSwitch(current)) {
            return launchLockedCoReadingMutation {
                _state.value = _state.value.copy(
                    actionErrorMessage = "当前服务端暂不支持录音中换文，请返回选文卡刷新内容。",
                )
            }
        }
        return launchLockedCoReadingMutation {
            val latest = _state.value
            // State is reread inside the lock because it may have changed since the pre-check
            // outside it.
            val activeSession = latest.activeSession ?: return@launchLockedCoReadingMutation
            val generation = readerGeneration
            val sessionId = activeSession.id
            // While recording, the current state is kept and only an error message is set; busy is
            // never raised.
            if (latest.recording) {
                _state.value = latest.copy(actionErrorMessage = "请先暂停录音，再更换共读内容。")
                return@launchLockedCoReadingMutation
            }
            _state.value = latest.copy(
                busy = true,
                processingMessage = "正在更换共读内容",
                actionErrorMessage = null,
            )
            runCatching {
                repository.switchContent(sessionId)
            }.onSuccess { switchedSession ->
                runCatching {
                    // The old session's saved draft is removed before the staleness check, so it
                    // is gone even if the reader has moved on. A failure here is ignored and does
                    // not block the switch.
                    draftStore.remove(sessionId)
                }
                val freshLatest = _state.value
                // Skip the update if the session was cancelled or replaced meanwhile.
                if (readerGeneration != generation ||
                    freshLatest.activeSession?.id != sessionId
                ) {
                    return@onSuccess
                }
                // Asks the recorder to cancel work owned by this session id. A failure is
                // swallowed so that the switched session is still applied.
                runCatching {
                    recorder.cancelForOwner(sessionId)
                }
                // The recording anchor and flag are cleared because the new content starts without
                // an open recording.
                _state.value = freshLatest.copy(
                    activeSession = switchedSession,
                    recordingAnchorEpochMs = null,
                    recording = false,
                    busy = false,
                    processingMessage = null,
                    actionErrorMessage = null,
                )
            }.onFailure { error ->
                val freshLatest = _state.value
                // This failure guard mirrors the success guard: an error for a session that is no
                // longer active is not shown.
                if (readerGeneration != generation ||
                    freshLatest.activeSession?.id != sessionId
                ) {
                    return@launchLockedCoReadingMutation
                }
                _state.value = freshLatest.copy(
                    busy = false,
                    processingMessage = null,
                    actionErrorMessage = error.releaseCoReadingFailureMessage("当前无法更换共读内容，请稍后再试。"),
                )
            }
        }
    }

    /**
     * The default arguments read the current snapshot's draft card when the call is made, not when
     * the launched work runs.
     */
    fun startSolo(
        draftId: String? = _state.value.snapshot?.draftCard?.draftId,
        draftCard: NativeCoReadingDraftCard? = _state.value.snapshot?.draftCard,
    ): Job = startSingleReader(draftId, draftCard, CoReadingSessionCategory.SELF_READ)

    fun startReadToPartner(
        draftId: String? = _state.value.snapshot?.draftCard?.draftId,
        draftCard: NativeCoReadingDraftCard? = _state.value.snapshot?.draftCard,
    ): Job = startSingleReader(draftId, draftCard, CoReadingSessionCategory.READ_TO_PARTNER)

    private fun startSingleReader(
        draftId: String?,
        draftCard: NativeCoReadingDraftCard?,
        category: CoReadingSessionCategory,
    ): Job {
        // A null or blank draft id launches nothing and returns a completed Job.
        val normalizedDraftId = draftId?.trim()?.takeIf { it.isNotEmpty() } ?: return completedJob()
        return launchLockedCoReadingMutation {
            // The token, taken from the clock, identifies this launch attempt. The result handlers
            // compare it with launchingSoloRequestToken in the state.
            val requestToken = clock()
            // Bumping the counter invalidates all in-flight work for the previous reader. For
            // example, a pending switchContent that captured the old value will skip its writes.
            readerGeneration += 1L
            val generation = readerGeneration
            // The caller's card is used only if its id matches the normalized id; otherwise the
            // snapshot's card is tried, and the result may be null.
            val startingDraftCard =
                draftCard?.takeIf { it.draftId == normalizedDraftId }
                    ?: _state.value.snapshot?.draftCard?.takeIf { it.draftId == normalizedDraftId }
            // The active session is cleared and launching flags are set, so the UI shows the
            // launching draft until the server replies.
            _state.value =
                _state.value.copy(
                    activeSession = null,
                    busy = true,
                    launchingSoloDraft = startingDraftCard,
                    launchingSoloRequestToken = requestToken,
                    recording = false,
                    highlightedLineIndex = 0,
                    launchingSoloReader = true,
                    processingMessage = null,
                    actionErrorMessage = null,
                )
            runCatching {
                // The category picks the repository start call.
                when (category) {
                    CoReadingSessionCategory.READ_TO_PARTNER -> repository.startReadToPartner(normalizedDraftId)
                    CoReadingSessionCategory.SELF_READ -> repository.startSolo(normalizedDraftId)
                    // Both TOGETHER_READ and UNKNOWN map to startSolo, so every category value
                    // starts some session. The two public entry points pass only SELF_READ or
                    // READ_TO_PARTNER.
                    CoReadingSessionCategory.TOGETHER_READ,
                    CoReadingSessionCategory.UNKNOWN,
                    -> repository.startSolo(normalizedDraftId)
                }
            }.onSuccess { session ->
                val current = _state.value
                // Two guards are used: the generation catches a close, discard or newer start, and
                // the token catches a state in which a different launch attempt is recorded.
                if (readerGeneration == generation && current.launchingSoloRequestToken == requestToken) {
                    _state.value =
                        current.copy(
                            activeSession = session,
                            busy = false,
                            launchingSoloDraft = null,
                            launchingSoloRequestToken = null,
                            recording = false,
                            highlightedLineIndex = session.cursorLineIndex,
                            launchingSoloReader = false,
                            processingMessage = null,
                            actionErrorMessage = null,
                        )
                } else {
                    // A newer launch superseded this one; drop the session it created.
                    runCatching { repository.discardSession(session.id) }
                }
            }.onFailure { error ->
                val current = _state.value
                // A failure is shown only to the launch that is still current; a superseded launch
                // fails silently.
                if (readerGeneration == generation && current.launchingSoloRequestToken == requestToken) {
                    _state.value =
                        current.copy(
                            busy = false,
                            launchingSoloDraft = null,
                            launchingSoloRequestToken = null,
                            recording = false,
                            launchingSoloReader = false,
                            processingMessage = null,
                            actionErrorMessage = error.releaseCoReadingFailureMessage("当前无法更新共读状态，请稍后再试。"),
                        )
                }
            }
        }
    }

    /**
     * Uses the draft id from the current snapshot, which may be null, in which case nothing is
     * launched.
     */
    fun startTogether(onJoined: (NativeCoReadingSession) -> Unit): Job {
        val draftId = _state.value.snapshot?.draftCard?.draftId
        return startTogether(draftId, onJoined)
    }

    fun startTogether(
        draftId: String?,
        onJoined: (NativeCoReadingSession) -> Unit,
    ): Job {
        // Blank ids are rejected here, just as in startSingleReader.
        val normalizedDraftId = draftId?.trim()?.takeIf { it.isNotEmpty() } ?: return completedJob()
        return launchLockedCoReadingMutation {
            // onJoined receives the joined session inside runAction, before busy is cleared. This
            // path does not set activeSession in the state.
            runAction { repository.startTogether(normalizedDraftId).also(onJoined) }
        }
    }

    /**
     * The session is captured before the lock, and its mode decides whether the solo helper or the
     * shared-session helper handles the rewind.
     */
    fun rewindToLine(lineIndex: Int): Job {
        val session = _state.value.activeSession ?: return completedJob()
        // Solo rewinds run outside runAction, so they do not get its automatic busy state or error
        // message.
        if (isSoloCoReadingSessionMode(session.mode)) {
            return launchLockedCoReadingMutation {
                CoReadingViewModelRewindToLine(lineIndex, this)()
            }
        }
        // Shared-session rewinds go through runAction, which converts any non-cancellation failure
        // into an error message.
        return launchLockedCoReadingMutation {
            runAction { CoReadingViewModelRewindSession(this, session, lineIndex)() }
        }
    }

    /**
     * Toggles between starting a recording and stopping one, based on the recording flag read
     * under the lock. currentLineIndex is used only when stopping.
     */
    fun toggleRecording(currentLineIndex: Int?): Job {
        if (_state.value.activeSession == null) {
            return completedJob()
        }
        return launchLockedCoReadingMutation {
            val currentState = _state.value
            // The session is reread under the lock; if it has disappeared since the pre-check,
            // nothing happens.
            val session = currentState.activeSession ?: return@launchLockedCoReadingMutation
            val generation = readerGeneration
            // Start branch: recording begins at the session cursor, which is clamped to at least
            // 0.
            if (!currentState.recording) {
                val error = runCatching {
                    val startLine = session.cursorLineIndex.coerceAtLeast(0)
                    // The anchor is taken before the backend and recorder calls, so the estimated
                    // duration also counts their startup time.
                    val startedAtMs = clock()
                    // Without canonical control, no backend call is made and the local session is
                    // kept.
                    val backendSession = if (repository.supportsCanonicalControl) {
                        repository.startRecordingSession(session.id, startLine)
                    } else {
                        session
                    }
                    // Recording starts before the staleness check; if the reader has moved on, the
                    // recording is cancelled just below.
                    recorder.start(session.id, startLine)
                    if (readerGeneration != generation || _state.value.activeSession?.id != session.id) {
                        // The reader moved on while the recorder was starting; drop the recording quietly.
                        runCatching { recorder.cancelForOwner(session.id) }
                        return@runCatching
                    }
                    // The update is built from currentState, the copy read when the lock was
                    // taken, and busy is not changed. If the backend returns an empty segment
                    // list, the local segments are kept.
                    _state.value = currentState.copy(
                        activeSession = backendSession.copy(
                            segments = backendSession.segments.ifEmpty { session.segments },
                        ),
                        processingMessage = null,
                        recording = true,
                        recordingStartLineIndex = startLine,
                        recordingAnchorEpochMs = startedAtMs,
                        actionErrorMessage = null,
                    )
                }.exceptionOrNull()
                // An early exit from the staleness check leaves error null, so only real failures
                // reach this block.
                if (error != null) {
                    // Only the generation is checked here, so a failure after a session swap under
                    // the same generation still overwrites the state.
                    if (readerGeneration != generation) return@launchLockedCoReadingMutation
                    _state.value =
                        currentState.copy(
                            recording = false,
                            recordingAnchorEpochMs = null,
                            processingMessage = null,
                            actionErrorMessage = releaseUiFailureMessage(error, "当前无法开始录音，请稍后再试。"),
                        )
                }
                return@launchLockedCoReadingMutation
            }

            // Stop branch: the stop line is the caller's line if one is given; otherwise it is
            // estimated from the anchor and clock.
            val stopLineIndex = resolveStoppedRecordingLineIndex(currentState, currentLineIndex)
            // Elapsed time since the anchor gives a first estimate, which is replaced later by the
            // real clip length.
            val durationMs = estimatedRecordingDurationMs(currentState)
            // The segment starts at recordingStartLineIndex. Its end is clamped to at least its
            // start.
            val segment = createLocalRecordingSegment(
                session = session,
                startLineIndex = currentState.recordingStartLineIndex,
                endLineIndex = stopLineIndex,
                durationMs = durationMs,
            )
            // Recording is marked stopped and busy before the recorder call, so the UI stops its
            // timer right away.
            _state.value =
                currentState.copy(
                    recording = false,
                    recordingAnchorEpochMs = null,
                    highlightedLineIndex = stopLineIndex,
                    busy = true,
                    processingMessage = "正在保存录音",
                    actionErrorMessage = null,
                )
            // The block can exit early at either staleness check, which leaves the state as
            // written above with busy still raised.
            val stopError = runCatching {
                // A null clip means the recorder has nothing for this owner; the
                // IllegalStateException is handled below as a stop failure.
                val recordedClip = recorder.stopForOwner(session.id)
                    ?: throw IllegalStateException("当前录音还没准备好，请稍后再试。")
                // After the recorder has stopped, a reader that moved on gets no local merge and
                // no draft save.
                if (readerGeneration != generation || _state.value.activeSession?.id != session.id) {
                    return@runCatching
                }

                // Merging first moves the cursor to the segment end; the estimated duration is
                // then replaced with the recorded clip's duration.
                val localSession = mergeLocalRecordingSegment(session, segment)
                val finalLocalSession = replaceLocalRecordingSegmentDuration(
                    session = localSession,
                    segmentId = segment.segmentId,
                    durationMs = recordedClip.durationMs,
                )
                // If the recorder can build a combined clip, it is saved as a CAPTURED draft; if
                // it returns null, no draft is written.
                recorder.buildCombinedClipForOwner(finalLocalSession.id)?.let { clip ->
                    draftStore.save(
                        CoReadingDraft(
                            sessionId = finalLocalSession.id,
                            callSessionId = finalLocalSession.callSessionId ?: finalLocalSession.callSession?.id,
                            mode = finalLocalSession.mode,
                            stage = CoReadingDraftStage.CAPTURED,
                            clip = clip,
                            mediaKey = null,
                            updatedAtEpochMs = clock(),
                            cursorLineIndex = finalLocalSession.cursorLineIndex,
                            segments = finalLocalSession.segments,
                            accountId = localDraftAccountId(finalLocalSession),
                            spaceId = localDraftSpaceId(finalLocalSession),
                        ),
                    )
                }
                // The draft save suspends, so the reader is checked again before state is written.
                if (readerGeneration != generation || _state.value.activeSession?.id != session.id) {
                    return@runCatching
                }

                // Based on currentState but with busy cleared. The next recording starts at the
                // stop line.
                _state.value =
                    currentState.copy(
                        activeSession = finalLocalSession,
                        processingMessage = null,
                        recording = false,
                        recordingStartLineIndex = stopLineIndex,
                        recordingAnchorEpochMs = null,
                        highlightedLineIndex = stopLineIndex,
                        busy = false,
                        actionErrorMessage = null,
                    )
                // With canonical control, the server is told where reading paused. The local
                // segments and stop line override whatever the server returns.
                if (repository.supportsCanonicalControl) {
                    val pausedSession = repository.pauseSession(session.id, stopLineIndex)
                    // A blank or missing controlState from the server defaults to "paused".
                    val canonicalSession = pausedSession.copy(
                        segments = finalLocalSession.segments,
                        controlState = pausedSession.controlState?.takeIf { it.isNotBlank() } ?: "paused",
                        cursorLineIndex = stopLineIndex,
                    )
                    // The paused session is applied only if the same reader is still current and
                    // no new recording has begun meanwhile.
                    val latestState = _state.value
                    if (
                        readerGeneration == generation &&
                        latestState.activeSession?.id == session.id &&
                        !latestState.recording
                    ) {
                        _state.value =
                            latestState.copy(
                                activeSession = canonicalSession,
                                highlightedLineIndex = stopLineIndex,
                                recordingStartLineIndex = stopLineIndex,
                            )
                    }
                }
            }.exceptionOrNull()
            // Any failure, including one from pauseSession after the local result was applied,
            // clears busy and shows an error. Only the generation is checked.
            if (stopError != null) {
                if (readerGeneration != generation) return@launchLockedCoReadingMutation
                _state.value =
                    _state.value.copy(
                        busy = false,
                        recording = false,
                        processingMessage = null,
                        recordingAnchorEpochMs = null,
                        actionErrorMessage = releaseCoReadingFailureMessage(stopError, "当前无法更新共读状态，请稍后再试。"),
                    )
            }
        }
    }

    /**
     * Needs canonical control, an active session, and neither busy nor recording. The state is
     * checked before launching and checked again under the lock, because it may change in between.
     */
    fun startRecordingCountdown(): Job {
        val current = _state.value
        if (current.activeSession == null) {
            return completedJob()
        }
        if (current.busy || current.recording || !repository.supportsCanonicalControl) {
            return completedJob()
        }
        return launchLockedCoReadingMutation {
            val latest = _state.value
            val session = latest.activeSession ?: return@launchLockedCoReadingMutation
            if (latest.busy || latest.recording) return@launchLockedCoReadingMutation
            val generation = readerGeneration
            val sessionId = session.id
            _state.value = latest.copy(
                actionErrorMessage = null,
                busy = true,
                processingMessage = "正在同步录音倒计时",
            )
            // The server answer becomes the active session. A blank controlState defaults to
            // "counting_down", which is what cancelRecordingCountdown looks for.
            runCatching { repository.startCountdownSession(sessionId) }
                .onSuccess { serverSession ->
                    val resultState = _state.value
                    // Ignore results for a reader or session that has since changed.
                    if (readerGeneration != generation || resultState.activeSession?.id != sessionId) {
                        return@onSuccess
                    }
                    _state.value = resultState.copy(
                        activeSession = serverSession.copy(
                            controlState = serverSession.controlState?.takeIf { it.isNotBlank() }
                                ?: "counting_down",
                        ),
                        actionErrorMessage = null,
                        busy = false,
                        processingMessage = null,
                    )
                }
                .onFailure { throwable ->
                    val resultState = _state.value
                    if (readerGeneration != generation || resultState.activeSession?.id != sessionId) {
                        return@onFailure
                    }
                    _state.value = resultState.copy(
                        busy = false,
                        processingMessage = null,
                        actionErrorMessage = releaseCoReadingFailureMessage(
                            throwable,
                            "当前无法同步录音倒计时，请稍后再试。",
                        ),
                    )
                }
        }
    }

    /**
     * Acts only during a server-side countdown. Every precondition is checked both before and
     * under the lock.
     */
    fun cancelRecordingCountdown(): Job {
        val current = _state.value
        val session = current.activeSession ?: return completedJob()
        if (!repository.supportsCanonicalControl || current.busy || current.recording) {
            return completedJob()
        }
        // The comparison trims and lowercases, so " Counting_Down " qualifies while "counting"
        // does not.
        val controlState = session.controlState?.trim()?.lowercase()
        if (controlState != "counting_down") {
            return completedJob()
        }
        return launchLockedCoReadingMutation {
            val latest = _state.value
            val latestSession = latest.activeSession ?: return@launchLockedCoReadingMutation
            if (!repository.supportsCanonicalControl || latest.busy || latest.recording) {
                return@launchLockedCoReadingMutation
            }
            if (latestSession.controlState?.trim()?.lowercase() != "counting_down") {
                return@launchLockedCoReadingMutation
            }
            val generation = readerGeneration
            val sessionId = latestSession.id
            _state.value = latest.copy(
                actionErrorMessage = null,
                busy = true,
                processingMessage = "正在取消录音倒计时",
            )
            // Unlike the start path, the returned session is applied as it is, with no default
            // controlState.
            runCatching { repository.cancelCountdownSession(sessionId) }
                .onSuccess { serverSession ->
                    val resultState = _state.value
                    // Ignore results for a reader or session that has since changed.
                    if (readerGeneration != generation || resultState.activeSession?.id != sessionId) {
                        return@onSuccess
                    }
                    _state.value = resultState.copy(
                        activeSession = serverSession,
                        actionErrorMessage = null,
                        busy = false,
                        processingMessage = null,
                    )
                }
                .onFailure { throwable ->
                    val resultState = _state.value
                    if (readerGeneration != generation || resultState.activeSession?.id != sessionId) {
                        return@onFailure
                    }
                    _state.value = resultState.copy(
                        busy = false,
                        processingMessage = null,
                        actionErrorMessage = releaseCoReadingFailureMessage(
                            throwable,
                            "当前无法取消录音倒计时，请稍后再试。",
                        ),
                    )
                }
        }
    }

    /**
     * Stops any open recording, saves the combined clip as a draft, and moves the session into
     * preview. The generation and session id are captured at call time to guard every write.
     */
    fun prepareSoloPreview(currentLineIndex: Int?): Job {
        val activeSession = _state.value.activeSession ?: return completedJob()
        val actionGeneration = readerGeneration
        val actionSessionId = activeSession.id
        return launchLockedCoReadingMutation {
            val current = _state.value
            // A stop line is resolved only if a recording is open; otherwise the highlighted line
            // is kept.
            val stoppedLineIndex = if (current.recording) {
                resolveStoppedRecordingLineIndex(current, currentLineIndex)
            } else {
                null
            }
            // The recording flag is cleared before stopping, so a second toggleRecording cannot
            // try to stop the same recording.
            _state.value = current.copy(
                recording = false,
                recordingAnchorEpochMs = null,
                highlightedLineIndex = stoppedLineIndex ?: current.highlightedLineIndex,
                busy = true,
                processingMessage = "正在处理音频文件，准备预览",
                actionErrorMessage = null
            )
            runCatching {
                // Starts from the session seen at call time; it is replaced below only when a
                // recording was open.
                var session = activeSession
                if (current.recording) {
                    session = current.activeSession ?: session
                    // The segment runs from the recording start to the stop line, using the
                    // estimated duration until the recorder reports the real one.
                    val segment = createLocalRecordingSegment(
                        session,
                        current.recordingStartLineIndex,
                        stoppedLineIndex ?: current.highlightedLineIndex,
                        estimatedRecordingDurationMs(current)
                    )
                    val stoppedClip = recorder.stopForOwner(session.id)
                        ?: throw IllegalStateException("当前录音还没准备好，请稍后再试。")
                    session = replaceLocalRecordingSegmentDuration(
                        mergeLocalRecordingSegment(session, segment),
                        segment.segmentId,
                        stoppedClip.durationMs
                    )
                    // The reader moved on while recording was being stopped; leave the newer state alone.
                    if (readerGeneration != actionGeneration || _state.value.activeSession?.id != actionSessionId) {
                        return@runCatching
                    }
                    // This intermediate write clears busy after the merge, even though the preview
                    // work below is still running.
                    _state.value = _state.value.copy(
                        activeSession = session,
                        recording = false,
                        recordingStartLineIndex = session.cursorLineIndex,
                        recordingAnchorEpochMs = null,
                        highlightedLineIndex = session.cursorLineIndex,
                        busy = false
                    )
                }
                // check throws IllegalStateException with the given message, which onFailure turns
                // into the shown error.
                check(session.segments.isNotEmpty()) { "先录完至少一段，再发布作品。" }
                check(canCompleteCoReadingSession(session)) { "请先读完整篇，再发布作品。" }
                // The combined clip for the whole session is what is previewed and later
                // published.
                val clip = recorder.buildCombinedClipForOwner(session.id)
                    ?: throw IllegalStateException("当前录音还没准备好，请稍后再试。")
                // Saved as CAPTURED first, so a failure in the server preview call still leaves a
                // recoverable draft.
                draftStore.save(
                    CoReadingDraft(
                        session.id,
                        session.callSessionId ?: session.callSession?.id,
                        session.mode,
                        CoReadingDraftStage.CAPTURED,
                        clip,
                        null,
                        clock(),
                        session.cursorLineIndex,
                        session.segments,
                        accountId = localDraftAccountId(session),
                        spaceId = localDraftSpaceId(session)
                    )
                )
                if (repository.supportsCanonicalControl) {
                    val localSegments = session.segments
                    // The cursor is clamped to at least 0 before it is sent to the server.
                    val previewed = repository.previewSession(session.id, session.cursorLineIndex.coerceAtLeast(0))
                    // The server must report "previewing" (in any letter case) in either
                    // controlState or status; otherwise the preview is treated as failed.
                    check(
                        previewed.controlState.equals("previewing", ignoreCase = true) ||
                            previewed.status.equals("previewing", ignoreCase = true)
                    ) { "服务端尚未确认共读预览。" }
                    // If the server returns no segments, the local segments are kept.
                    session = previewed.copy(segments = previewed.segments.ifEmpty { localSegments })
                }
                // Saved again as PREVIEW_READY. restorePersistedSoloDraft restores a clip at this
                // stage whatever the server control state.
                draftStore.save(
                    CoReadingDraft(
                        session.id,
                        session.callSessionId ?: session.callSession?.id,
                        session.mode,
                        CoReadingDraftStage.PREVIEW_READY,
                        clip,
                        null,
                        clock(),
                        session.cursorLineIndex,
                        session.segments,
                        accountId = localDraftAccountId(session),
                        spaceId = localDraftSpaceId(session)
                    )
                )
                // previewClip is set here, and completeSolo uses it as the first-choice clip.
                val latest = _state.value
                if (readerGeneration == actionGeneration && latest.activeSession?.id == actionSessionId) {
                    _state.value = latest.copy(
                        activeSession = session,
                        previewClip = clip,
                        recording = false,
                        recordingStartLineIndex = session.cursorLineIndex,
                        recordingAnchorEpochMs = null,
                        highlightedLineIndex = session.cursorLineIndex,
                        busy = false,
                        processingMessage = null,
                        actionErrorMessage = null
                    )
                }
            }.onFailure { error ->
                val latest = _state.value
                // Errors are shown only while the reader and session that started the preview are
                // still current.
                if (readerGeneration == actionGeneration && latest.activeSession?.id == actionSessionId) {
                    _state.value = latest.copy(
                        recording = false,
                        recordingAnchorEpochMs = null,
                        busy = false,
                        processingMessage = null,
                        actionErrorMessage = releaseCoReadingFailureMessage(error, "当前无法更新共读状态，请稍后再试。")
                    )
                }
            }
        }
    }

    /**
     * Publishes a solo or read-to-partner session. It saves the CAPTURED, UPLOADED and
     * TAKES_REGISTERED draft stages in order, so a retry after a failure resumes from the last
     * saved stage.
     */
    fun completeSolo(): Job {
        val session = _state.value.activeSession ?: return completedJob()
        // The category is taken from the session seen at call time and also decides later whether
        // a result card is produced.
        val sessionCategory = normalizeCoReadingSessionCategory(session.mode)
        val expectedGeneration = readerGeneration
        val expectedSessionId = session.id
        return launchLockedCoReadingMutation {
            var mediaKey: String? = null

            // Busy is raised without a staleness check; the catch block below clears it only for
            // the same reader.
            _state.value = _state.value.copy(
                busy = true,
                processingMessage = "正在发布共读作品",
                actionErrorMessage = null
            )

            try {
                // Every failed check and every thrown error in this try block ends in the catch
                // block as an error message.
                check(sessionCategory == CoReadingSessionCategory.SELF_READ || sessionCategory == CoReadingSessionCategory.READ_TO_PARTNER) {
                    "当前共读方式不可发布。"
                }

                // prev is kept so that the snapshot's draft id can serve later as the fallback id
                // for the result card.
                val prev = _state.value
                val currentSession = prev.activeSession ?: session
                if (readerGeneration != expectedGeneration || currentSession.id != expectedSessionId) return@launchLockedCoReadingMutation
                if (currentSession.segments.isEmpty()) {
                    check(false) { "先录完至少一段，再发布作品。" }
                }
                check(canCompleteCoReadingSession(currentSession)) { "请先读完整篇，再发布作品。" }

                // Returns a draft only if the session mode, account and space match the draft, so
                // a draft from another scope is never reused.
                val scopedDraft = readScopedSoloDraft(currentSession)
                // Clip choice order: previewClip, then the scoped draft's clip, then a fresh
                // combined clip from the recorder.
                var localClip = _state.value.previewClip
                if (localClip == null) {
                    localClip = scopedDraft?.clip
                        ?: recorder.buildCombinedClipForOwner(currentSession.id)
                }
                if (localClip == null) {
                    throw IllegalStateException("当前录音还没准备好，请稍后再试。")
                }

                // If takes were already registered, CAPTURED is not saved again, so the later
                // stage is not overwritten.
                if (scopedDraft?.stage != CoReadingDraftStage.TAKES_REGISTERED) {
                    if (readerGeneration != expectedGeneration || _state.value.activeSession?.id != expectedSessionId) return@launchLockedCoReadingMutation
                    draftStore.save(
                        CoReadingDraft(
                            sessionId = currentSession.id,
                            callSessionId = currentSession.callSessionId ?: currentSession.callSession?.id,
                            mode = currentSession.mode,
                            stage = CoReadingDraftStage.CAPTURED,
                            clip = localClip,
                            mediaKey = scopedDraft?.mediaKey,
                            cursorLineIndex = currentSession.cursorLineIndex,
                            segments = currentSession.segments,
                        accountId = localDraftAccountId(currentSession),
                        spaceId = localDraftSpaceId(currentSession),
                        updatedAtEpochMs = clock()
                    )
                )
                }

                // A mediaKey saved by an earlier attempt skips the upload.
                mediaKey = scopedDraft?.mediaKey
                if (mediaKey == null) {
                    // The session id is the idempotency identity, so a repeated upload of the same
                    // session can be recognised as a duplicate.
                    mediaKey = repository.uploadRecordedClip(
                        clip = localClip,
                        spaceId = currentSession.spaceId,
                        idempotencyIdentity = currentSession.id
                    )
                    // The uploaded stage is only persisted while this reader is still current; publishing goes on either way.
                    if (readerGeneration == expectedGeneration && _state.value.activeSession?.id == expectedSessionId) {
                        draftStore.save(
                            CoReadingDraft(
                                sessionId = currentSession.id,
                                callSessionId = currentSession.callSessionId ?: currentSession.callSession?.id,
                                mode = currentSession.mode,
                                stage = CoReadingDraftStage.UPLOADED,
                                clip = localClip,
                                mediaKey = mediaKey,
                                cursorLineIndex = currentSession.cursorLineIndex,
                                segments = currentSession.segments,
                                accountId = localDraftAccountId(currentSession),
                                spaceId = localDraftSpaceId(currentSession),
                                updatedAtEpochMs = clock()
                            )
                        )
                    }
                }

                // Takes are registered only for sessions with lines and only once, as shown by the
                // TAKES_REGISTERED stage.
                if (currentSession.poemLines.isNotEmpty() && scopedDraft?.stage != CoReadingDraftStage.TAKES_REGISTERED) {
                    if (readerGeneration != expectedGeneration || _state.value.activeSession?.id != expectedSessionId) return@launchLockedCoReadingMutation
                    // Registers a single take covering every line. For example, eight poem lines
                    // give startLineIndex 0 and endLineIndex 7, with the clip's full duration.
                    repository.registerCompletedClipTakes(
                        coReadingSessionId = currentSession.id,
                        startLineIndex = 0,
                        endLineIndex = currentSession.poemLines.lastIndex,
                        mediaKey = mediaKey,
                        durationMs = localClip.durationMs
                    )

                    draftStore.save(
                        CoReadingDraft(
                            sessionId = currentSession.id,
                            callSessionId = currentSession.callSessionId ?: currentSession.callSession?.id,
                            mode = currentSession.mode,
                            stage = CoReadingDraftStage.TAKES_REGISTERED,
                            clip = localClip,
                            mediaKey = mediaKey,
                            cursorLineIndex = currentSession.cursorLineIndex,
                            segments = currentSession.segments,
                            accountId = localDraftAccountId(currentSession),
                            spaceId = localDraftSpaceId(currentSession),
                            updatedAtEpochMs = clock()
                        )
                    )
                }

                if (readerGeneration != expectedGeneration || _state.value.activeSession?.id != expectedSessionId) return@launchLockedCoReadingMutation
                // completion is null when the server reports the session as already completed; the
                // snapshot's draft id is then used below.
                val completion = try {
                    repository.completeSession(
                        coReadingSessionId = currentSession.id,
                        mixedMediaKey = mediaKey,
                        mixedDurationMs = localClip.durationMs
                    )
                } catch (error: Throwable) {
                    // A session that the server already completed counts as published.
                    if (!error.isAlreadyCompletedCoReadingConflict()) throw error
                    null
                }
                // The draft is removed before the final staleness check, so it is gone even if the
                // reader has moved on.
                draftStore.remove(currentSession.id)
                val snapshotDraftId = prev.snapshot?.draftCard?.draftId?.trim()?.takeIf { it.isNotEmpty() }
                // The completion card's id is preferred, trimmed and with blanks rejected;
                // otherwise the snapshot's draft id taken at the start is used.
                val completedDraftId = completion?.card?.id?.trim()?.takeIf { it.isNotEmpty() } ?: snapshotDraftId
                val latestState = _state.value
                if (readerGeneration != expectedGeneration || latestState.activeSession?.id != expectedSessionId) return@launchLockedCoReadingMutation

                // Bumping the counter makes any in-flight work for the published session drop its
                // results.
                readerGeneration += 1
                // The result card is produced only for READ_TO_PARTNER sessions, and its token
                // comes from the clock so that consumePublishedResultCard can match it.
                _state.value = latestState.copy(
                    activeSession = null,
                    previewClip = null,
                    recording = false,
                    recordingAnchorEpochMs = null,
                    busy = false,
                    processingMessage = null,
                    actionErrorMessage = null,
                    pendingPublishedResultCard = completedDraftId
                        ?.takeIf { sessionCategory == CoReadingSessionCategory.READ_TO_PARTNER }
                        ?.let { CoReadingPublishedResultCard(it, clock()) }
                )

                // The recorder is released only after the state no longer references the session;
                // a failure here is ignored.
                runCatching { recorder.cancelForOwner(expectedSessionId) }
            } catch (error: Throwable) {
                // Any failure in the try block, including a failed check, is shown only if the
                // same reader and session are still current.
                val latestState = _state.value
                if (readerGeneration == expectedGeneration && latestState.activeSession?.id == expectedSessionId) {
                    _state.value = latestState.copy(
                        recording = false,
                        recordingAnchorEpochMs = null,
                        busy = false,
                        processingMessage = null,
                        actionErrorMessage = releaseCoReadingFailureMessage(error, "当前无法更新共读状态，请稍后再试。")
                    )
                }
            }
        }
    }

    /**
     * Clears the card only when the token matches, so a late consumer cannot clear a newer card.
     */
    fun consumePublishedResultCard(publicationToken: Long) {
        val token = _state.value.pendingPublishedResultCard?.publicationToken ?: return
        if (token != publicationToken) return
        _state.value = _state.value.copy(
            pendingPublishedResultCard = null,
        )
    }

    /**
     * Clears the reader at once and without the lock, then runs cleanup in the background.
     */
    fun closeReader() {
        val sessionId = _state.value.activeSession?.id
        // Bumping the counter makes every in-flight mutation skip its later writes for the closed
        // session.
        readerGeneration += 1L
        _state.value = _state.value.copy(
            activeSession = null,
            recording = false,
            actionErrorMessage = null,
            previewClip = null,
            highlightedLineIndex = 0,
            busy = false,
            processingMessage = null,
        )
        // withLock suspends until the lock is free, unlike tryLock, so this cleanup runs after any
        // mutation that is currently running.
        scope.launch {
            coReadingMutationMutex.withLock {
                // With no session id, the lock is taken and released with nothing to do.
                sessionId?.let { backgroundSessionId ->
                    runCatching { recorder.cancelForOwner(backgroundSessionId) }
                    runCatching { draftStore.remove(backgroundSessionId) }
                    runCatching { repository.discardSession(backgroundSessionId) }
                }
            }
        }
    }

    /**
     * Abandons the solo preview by asking the backend to discard the active session.
     */
    fun discardSoloPreview(): Job = discardActiveSession("\u6b63\u5728\u653e\u5f03\u5171\u8bfb")

    /**
     * The generation is bumped as soon as the lock is taken, so any earlier in-flight work is
     * invalidated before the discard begins.
     */
    private fun discardActiveSession(processingMessage: String): Job = launchLockedCoReadingMutation {
        readerGeneration += 1L
        val generation = readerGeneration
        // With no active session, the reader fields are reset and no backend call is made.
        val session = _state.value.activeSession ?: run {
            _state.value = _state.value.copy(
                recording = false,
                actionErrorMessage = null,
                previewClip = null,
                highlightedLineIndex = 0,
                busy = false,
                processingMessage = null,
            )
            return@launchLockedCoReadingMutation
        }
        // Show an in-flight state while the backend discards the session.
        _state.value = _state.value.copy(
            actionErrorMessage = null,
            busy = true,
            processingMessage = processingMessage,
        )
        // The session stays visible while the discard request runs.
        val result = runCatching { repository.discardSession(session.id) }
        result.onSuccess {
            // The local draft is removed whenever the server discard succeeds, even if the state
            // has changed since.
            runCatching { draftStore.remove(session.id) }
            // The comparison is against the generation bumped above, so a newer close or start
            // prevents the state reset.
            if (readerGeneration == generation && _state.value.activeSession?.id == session.id) {
                _state.value = _state.value.copy(
                    activeSession = null,
                    recording = false,
                    actionErrorMessage = null,
                    previewClip = null,
                    highlightedLineIndex = 0,
                    busy = false,
                    processingMessage = null,
                )
                runCatching { recorder.cancelForOwner(session.id) }
            }
        }
        // The failure message is shown only if this discard is still the latest generation and the
        // session is still active.
        result.exceptionOrNull()?.takeIf { readerGeneration == generation && _state.value.activeSession?.id == session.id }
            ?.let {
                _state.value = _state.value.copy(
                    busy = false,
                    processingMessage = null,
                    actionErrorMessage = releaseCoReadingFailureMessage(
                        it,
                        "\u5f53\u524d\u65e0\u6cd5\u653e\u5f03\u5171\u8bfb\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                    ),
                )
            }
    }

    /**
     * Bumps the generation like a real start, so pending work for the previous session drops its
     * results.
     */
    fun debugSetActiveSession(session: NativeCoReadingSession?) {
        readerGeneration += 1L
        _state.value = _state.value.copy(
            activeSession = session,
            recording = false,
            actionErrorMessage = null,
            previewClip = null,
            highlightedLineIndex = session?.cursorLineIndex ?: 0,
            busy = false,
            processingMessage = null,
        )
    }

    /**
     * Negative indexes are clamped to 0.
     */
    fun debugSetHighlightedLineIndex(lineIndex: Int) {
        _state.value = _state.value.copy(highlightedLineIndex = lineIndex.coerceAtLeast(0))
    }

    fun debugSetSnapshot(snapshot: NativeCoReadingSnapshot?) {
        _state.value = _state.value.copy(
            snapshot = snapshot,
        )
    }

    fun debugSetPreviewClip(clip: NativeCoReadingRecordedClip?) {
        _state.value = _state.value.copy(
            previewClip = clip,
        )
    }

    /**
     * Cancels session work before calling super.
     */
    override fun onCleared() {
        cancelSessionWork()
        super.onCleared()
    }

    // Runs a session action with a loading state; failures other than cancellation become an error message.
    private suspend fun runAction(block: suspend () -> Unit) {
        // On success, busy is cleared once the block returns.
        _state.value = _state.value.copy(busy = true, actionErrorMessage = null, processingMessage = null)
        // Busy is cleared only if the view model has not been torn down; after teardown the state
        // has already been reset.
        try {
            block()
            if (!sessionWorkCancelled) {
                _state.value = _state.value.copy(busy = false)
            }
        } catch (throwable: Throwable) {
            // kotlinx's CancellationException is this same JVM type, so coroutine cancellation is
            // rethrown and not shown as an error.
            if (throwable is CancellationException) throw throwable
            if (sessionWorkCancelled) return
            _state.value = _state.value.copy(
                recording = false,
                recordingAnchorEpochMs = null,
                busy = false,
                processingMessage = null,
                actionErrorMessage = releaseCoReadingFailureMessage(
                    throwable,
                    "当前无法更新共读状态，请稍后再试。",
                ),
            )
        }
    }

    /**
     * Replaces the active session and moves both the recording start and the highlight to its
     * cursor. The preview clip and the recording anchor are dropped.
     */
    internal fun updateActiveSession(
        session: NativeCoReadingSession,
        recording: Boolean,
    ) {
        _state.value = _state.value.copy(
            activeSession = session,
            previewClip = null,
            recording = recording,
            recordingStartLineIndex = session.cursorLineIndex,
            recordingAnchorEpochMs = null,
            highlightedLineIndex = session.cursorLineIndex,
            busy = false,
            processingMessage = null,
            actionErrorMessage = null,
        )
    }

    /**
     * Elapsed milliseconds since the anchor, clamped to 0..Int.MAX_VALUE. For example, anchor 1000
     * and clock 4500 give 3500; clock 900 gives 0; no anchor gives 0.
     */
    private fun estimatedRecordingDurationMs(state: CoReadingUiState): Int {
        val anchor = state.recordingAnchorEpochMs ?: return 0
        return (clock() - anchor).coerceAtLeast(0).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * Builds a local placeholder segment with no audio. Start is clamped to at least 0 and end to
     * at least start, so start -2 and end -5 become 0..0.
     */
    private fun createLocalRecordingSegment(
        session: NativeCoReadingSession,
        startLineIndex: Int,
        endLineIndex: Int,
        durationMs: Int,
    ): NativeCoReadingSegment {
        val start = startLineIndex.coerceAtLeast(0)
        val end = endLineIndex.coerceAtLeast(start)
        // The id combines the session id, the line range and the clock reading, so two segments
        // over the same range still get different ids.
        return NativeCoReadingSegment(
            segmentId = "local-${session.id}-$start-$end-${clock()}",
            coReadingSessionId = session.id,
            recordedByAccountId = session.initiatorAccountId,
            startLineIndex = start,
            endLineIndex = end,
            durationMs = durationMs.coerceAtLeast(0),
            mimeType = "audio/mp4",
            audioBase64 = "",
            createdAt = session.updatedAt,
        )
    }

    /**
     * Keeps segments that end before [lineIndex], drops those starting at or after it,
     * and cuts a segment that crosses it down to the lines before it.
     */
    private fun trimLocalSegmentBeforeLine(
        segment: NativeCoReadingSegment,
        lineIndex: Int,
    ): NativeCoReadingSegment? {
        val firstRemovedLine = lineIndex.coerceAtLeast(0)
        if (segment.endLineIndex < firstRemovedLine) return segment
        if (segment.startLineIndex >= firstRemovedLine) return null
        // removedLine is the last kept line, one before the first line being replayed.
        val removedLine = firstRemovedLine - 1
        val originalLineCount = (segment.endLineIndex - segment.startLineIndex + 1)
            .coerceAtLeast(1)
        val retainedLineCount = (removedLine - segment.startLineIndex + 1)
            .coerceAtLeast(0)
        // The duration is pro-rated by the share of lines that are kept.
        val retainedDurationMs = (
            (segment.durationMs.toLong() * retainedLineCount) / originalLineCount
        ).coerceAtLeast(0L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        return if (retainedLineCount <= 0) {
            null
        } else {
            segment.copy(
                segmentId = "${segment.segmentId}-trim-$removedLine",
                endLineIndex = removedLine,
                durationMs = retainedDurationMs,
            )
        }
    }

    /**
     * Moves the cursor to the clamped line and trims every segment so that only audio before it
     * remains. For example, rewinding to 3 keeps 0..1, cuts 2..5 down to 2..2, and drops 4..6.
     */
    internal fun rewindLocalSession(
        session: NativeCoReadingSession,
        lineIndex: Int,
    ): NativeCoReadingSession {
        val firstReplayLine = lineIndex.coerceAtLeast(0)
        val retainedSegments = session.segments.mapNotNull { segment ->
            trimLocalSegmentBeforeLine(segment, firstReplayLine)
        }
        return session.copy(
            cursorLineIndex = firstReplayLine,
            segments = retainedSegments,
        )
    }

    /**
     * Example: existing segments 0..2 and 3..5 with a new segment 3..6 leave 0..2 followed by
     * 3..6, and the cursor moves to 6. The new segment is always appended last.
     */
    private fun mergeLocalRecordingSegment(
        session: NativeCoReadingSession,
        segment: NativeCoReadingSegment,
    ): NativeCoReadingSession = session.copy(
        // Segments that reach into the new segment's range are replaced by it.
        cursorLineIndex = segment.endLineIndex,
        segments = session.segments.filter { it.endLineIndex < segment.startLineIndex } + segment,
    )

    /**
     * Only the segment with the matching id changes; its duration is clamped to at least 0.
     */
    private fun replaceLocalRecordingSegmentDuration(
        session: NativeCoReadingSession,
        segmentId: String,
        durationMs: Int,
    ): NativeCoReadingSession = session.copy(
        segments = session.segments.map { segment ->
            if (segment.segmentId == segmentId) {
                segment.copy(durationMs = durationMs.coerceAtLeast(0))
            } else {
                segment
            }
        },
    )

    /**
     * State-level variant that does nothing when there is no active session or a different session
     * is active.
     */
    private fun replaceLocalRecordingSegmentDuration(
        sessionId: String,
        segmentId: String,
        durationMs: Int,
    ) {
        val current = _state.value
        val session = current.activeSession ?: return
        if (session.id != sessionId) return
        _state.value = current.copy(
            activeSession = replaceLocalRecordingSegmentDuration(
                session = session,
                segmentId = segmentId,
                durationMs = durationMs,
            ),
        )
    }

    /**
     * Uses the explicit target line when given; otherwise estimates the line from
     * the recording start and clock.
     */
    private fun resolveStoppedRecordingLineIndex(
        current: CoReadingUiState,
        targetLineIndex: Int?,
    ): Int {
        // error throws IllegalStateException when no session is active.
        val session = current.activeSession ?: error("当前没有正在进行的共读。")
        return targetLineIndex ?: resolveCoReadingRecordingLineIndex(
            session,
            current.recordingStartLineIndex,
            current.recordingAnchorEpochMs,
            clock(),
            current.highlightedLineIndex,
        )
    }

    /**
     * 恢复前用服务端重新拉取的 session 复核本机草稿；模式、账号或空间不符，
     * 或会话已结束时，删除该草稿并返回空。
     */
    internal suspend fun restorePersistedSoloDraft(): Pair<NativeCoReadingSession, NativeCoReadingRecordedClip?>? {
        // Both the current account and the current space must be known, otherwise no draft is
        // considered.
        val accountId = repository.currentAccountId ?: return null
        val spaceId = repository.currentSpaceId ?: return null
        // Picks the latest draft whose trimmed account and space ids match the current ones.
        val draft = draftStore.readLatest { candidate ->
            candidate.accountId?.trim() == accountId && candidate.spaceId?.trim() == spaceId
        } ?: return null
        // Failures from the server lookup propagate to the caller, and the draft is then left in
        // place.
        val serverSession = repository.getSession(draft.sessionId)
        // Drop the draft when the server session no longer matches its mode, owner or space.
        if (!isSoloCoReadingSessionMode(serverSession.mode) ||
            normalizeCoReadingSessionCategory(serverSession.mode) !=
            normalizeCoReadingSessionCategory(draft.mode) ||
            serverSession.initiatorAccountId != accountId ||
            serverSession.spaceId.trim() != draft.spaceId?.trim().orEmpty() ||
            serverSession.spaceId.trim() != spaceId
        ) {
            draftStore.remove(draft.sessionId)
            return null
        }
        // The status is trimmed and lowercased before comparison, so "Completed " counts as ended.
        if (serverSession.status.trim().lowercase() in setOf("completed", "discarded", "failed")) {
            // The session has ended on the server, so its local draft is stale.
            draftStore.remove(draft.sessionId)
            return null
        }
        // The session takes the server's fields but the draft's cursor (clamped to at least 0) and
        // segments, because only the device has the local recording layout.
        val session = serverSession.copy(
            cursorLineIndex = draft.cursorLineIndex.coerceAtLeast(0),
            segments = draft.segments,
        )
        val clip = draft.clip.takeIf { clip ->
            // A captured clip is only restored while the server session is previewing.
            when (draft.stage) {
                CoReadingDraftStage.PREVIEW_READY,
                CoReadingDraftStage.UPLOADED,
                CoReadingDraftStage.TAKES_REGISTERED,
                -> true
                CoReadingDraftStage.CAPTURED ->
                    session.controlState?.trim()?.lowercase() in setOf("preview", "previewing")
                else -> false
            }
        }
        return session to clip
    }

    /**
     * Stricter than the restore path: the session and the draft must both match the current
     * account and space. A mismatch returns null and leaves the draft stored.
     */
    private suspend fun readScopedSoloDraft(session: NativeCoReadingSession): CoReadingDraft? {
        val accountId = repository.currentAccountId ?: return null
        val spaceId = repository.currentSpaceId ?: return null
        // Read by session id, not by latest.
        val draft = draftStore.read(session.id) ?: return null
        if (!isSoloCoReadingSessionMode(session.mode) ||
            normalizeCoReadingSessionCategory(session.mode) !=
            normalizeCoReadingSessionCategory(draft.mode) ||
            session.initiatorAccountId.trim() != accountId ||
            session.spaceId.trim() != spaceId ||
            draft.accountId?.trim() != accountId ||
            draft.spaceId?.trim() != spaceId
        ) {
            return null
        }
        return draft
    }

    // Runs at most one co-reading mutation at a time; a call made while one is running is dropped.
    private fun launchLockedCoReadingMutation(block: suspend () -> Unit): Job {
        // tryLock does not suspend, so the lock is claimed while the caller is still running. A
        // second call during a running mutation returns a completed Job and its action is dropped.
        if (!coReadingMutationMutex.tryLock()) return completedJob()
        // UNDISPATCHED runs the block on the caller's thread until its first suspension, so early
        // state writes such as setting busy happen before this returns.
        return scope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                block()
            } finally {
                // Releasing in finally frees the lock however the block ends, including
                // cancellation and early returns.
                coReadingMutationMutex.unlock()
            }
        }
    }

    /**
     * An already-completed Job lets callers join or check it in the same way whether or not work
     * was launched.
     */
    private fun completedJob(): Job = Job().apply { complete() }

    /**
     * Prefers the repository's current account; otherwise uses the trimmed initiator id, with
     * blank treated as null.
     */
    private fun localDraftAccountId(session: NativeCoReadingSession): String? =
        repository.currentAccountId
            ?: session.initiatorAccountId.trim().takeIf { it.isNotEmpty() }

    /**
     * Same fallback as the account id: repository space first, then the trimmed session space,
     * with blank as null.
     */
    private fun localDraftSpaceId(session: NativeCoReadingSession): String? =
        repository.currentSpaceId
            ?: session.spaceId.trim().takeIf { it.isNotEmpty() }

    // A 409 whose message, code or raw body says the session is already completed.
    private fun Throwable.isAlreadyCompletedCoReadingConflict(): Boolean {
        // Only NativeAuthApiException with status 409 is considered; every other error is not a
        // completed-session conflict.
        val apiError = this as? NativeAuthApiException ?: return false
        if (apiError.statusCode != 409) return false
        val candidates = buildList {
            // Message, code and raw body are each trimmed, skipped when blank, and lowercased with
            // Locale.ROOT, so matching does not depend on the device locale.
            apiError.message?.trim()?.takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)?.let { add(it) }
            apiError.code?.trim()?.takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)?.let { add(it) }
            apiError.rawJson.trim().takeIf { it.isNotEmpty() }?.lowercase(Locale.ROOT)?.let { add(it) }
        }
        return candidates.any { candidate ->
            candidate.contains("already completed") ||
                candidate.contains("co-reading session is already completed")
        }
    }

    companion object {
        /**
         * The stored auth session is read once when the factory is built, and that same snapshot
         * is given to the repository for every view model it creates.
         */
        fun factory(context: Context): ViewModelProvider.Factory {
            val app = context.applicationContext
            val sessionSnapshot = NativeAuthSessionStore(SessionMirrorStore.fromContext(app)).read()
            return factory(
                repository = CoReadingRepository.fromContext(app, sessionSnapshot),
                recorder = AndroidCoReadingAudioRecorder(app),
                draftStore = FileCoReadingDraftStore.fromContext(app),
            )
        }

        /**
         * The test-friendly factory wires only the repository, recorder and draft store; the
         * dispatcher and clock keep their defaults.
         */
        fun factory(
            repository: CoReadingRepository,
            recorder: CoReadingAudioRecorder,
            draftStore: CoReadingDraftStore = NoopCoReadingDraftStore,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The unchecked cast returns a CoReadingViewModel whatever modelClass is
                // requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    CoReadingViewModel(repository, recorder, draftStore = draftStore) as T
            }
    }
}
