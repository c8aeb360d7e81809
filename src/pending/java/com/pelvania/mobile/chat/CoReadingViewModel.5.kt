package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.releaseCoReadingFailureMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class CoReadingViewModel(
    private val repository: CoReadingRepository,
    private val recorder: CoReadingAudioRecorder,
    private val clock: () -> Long,
    private val draftStore: CoReadingDraftStore
) : ViewModel() {
    private val _state = MutableStateFlow(CoReadingUiState())
    private var readerGeneration = 0L

    fun prepareSoloPreview(currentLineIndex: Int?): Job {
        // Without an active session nothing is launched; callers still get a Job they can join.
        val activeSession = _state.value.activeSession ?: return completedJob()
        // Generation and session id are captured before the async work so results arriving after
        // the reader moved on or switched sessions can be dropped.
        val actionGeneration = readerGeneration
        val actionSessionId = activeSession.id
        return launchLockedCoReadingMutation {
            val current = _state.value
            val stoppedLineIndex = if (current.recording) {
                resolveStoppedRecordingLineIndex(current, currentLineIndex)
            } else {
                null
            }
            // Marks the state busy and not recording before any slow work runs.
            _state.value = current.copy(
                recording = false,
                recordingStartedAtMs = null,
                highlightedLineIndex = stoppedLineIndex ?: current.highlightedLineIndex,
                busy = true,
                statusMessage = "正在处理音频文件，准备预览",
                errorMessage = null
            )
            runCatching {
                var session = activeSession
                if (current.recording) {
                    session = current.activeSession ?: session
                    // The segment is built with an estimated duration before the recorder stops,
                    // then its duration is replaced with the stopped clip's real duration.
                    val segment = createLocalRecordingSegment(
                        session,
                        current.recordingStartLineIndex,
                        stoppedLineIndex ?: current.highlightedLineIndex,
                        estimatedRecordingDurationMs(current)
                    )
                    // A missing clip throws; runCatching turns this into the error message set in
                    // onFailure.
                    val stoppedClip = recorder.stopForOwner(session.id)
                        ?: throw IllegalStateException("当前录音还没准备好，请稍后再试。")
                    session = replaceLocalRecordingSegmentDuration(
                        mergeLocalRecordingSegment(session, segment),
                        segment.segmentId,
                        stoppedClip.durationMs
                    )
                    // The reader moved on while recording was being stopped; leave the newer state alone.
                    if (readerGeneration != actionGeneration || _state.value.activeSession?.id != actionSessionId) {
                        // This exits only the runCatching block as a success, so no preview is
                        // built and no error is shown.
                        return@runCatching
                    }
                    _state.value = _state.value.copy(
                        activeSession = session,
                        recording = false,
                        recordingStartLineIndex = session.cursorLineIndex,
                        recordingStartedAtMs = null,
                        highlightedLineIndex = session.cursorLineIndex,
                        busy = false
                    )
                }
                // A failed check throws IllegalStateException, and its message reaches the user
                // through onFailure.
                check(session.segments.isNotEmpty()) { "先录完至少一段，再发布作品。" }
                check(canCompleteCoReadingSession(session)) { "请先读完整篇，再发布作品。" }
                val clip = recorder.buildCombinedClipForOwner(session.id)
                    ?: throw IllegalStateException("当前录音还没准备好，请稍后再试。")
                // The captured clip is saved as a draft before the server preview, so it survives
                // if the preview call fails.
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
                    // A negative cursor is sent as 0, so -1 becomes 0.
                    val previewed = repository.previewSession(session.id, session.cursorLineIndex.coerceAtLeast(0))
                    check(
                        previewed.controlState.equals("previewing", ignoreCase = true) ||
                            previewed.status.equals("previewing", ignoreCase = true)
                    ) { "服务端尚未确认共读预览。" }
                    // If the server returns no segments, the locally recorded ones are kept.
                    session = previewed.copy(segments = previewed.segments.ifEmpty { localSegments })
                }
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
                val latest = _state.value
                // Results are applied only if the same reader generation and session are still
                // current.
                if (readerGeneration == actionGeneration && latest.activeSession?.id == actionSessionId) {
                    _state.value = latest.copy(
                        activeSession = session,
                        previewClip = clip,
                        recording = false,
                        recordingStartLineIndex = session.cursorLineIndex,
                        recordingStartedAtMs = null,
                        highlightedLineIndex = session.cursorLineIndex,
                        busy = false,
                        statusMessage = null,
                        errorMessage = null
                    )
                }
            }.onFailure { error ->
                val latest = _state.value
                // Errors from a stale action are dropped rather than shown over the newer state.
                if (readerGeneration == actionGeneration && latest.activeSession?.id == actionSessionId) {
                    _state.value = latest.copy(
                        recording = false,
                        recordingStartedAtMs = null,
                        busy = false,
                        statusMessage = null,
                        errorMessage = releaseCoReadingFailureMessage(error, "当前无法更新共读状态，请稍后再试。")
                    )
                }
            }
        }
    }

}
