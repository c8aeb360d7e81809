package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.releaseCoReadingFailureMessage
import com.pelvania.mobile.releaseUiFailureMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

internal class CoReadingViewModel(
  private val repository: CoReadingRepository,
  private val recorder: CoReadingAudioRecorder,
  private val clock: () -> Long,
  private val draftStore: CoReadingDraftStore,
) : ViewModel() {
  private val _state = MutableStateFlow(CoReadingUiState())
  /**
   * Snapshot before any suspending work and compare afterwards; a changed value means the reader
   * has moved on, so late results must not be written into state.
   */
  private var readerGeneration = 0L

  fun toggleRecording(currentLineIndex: Int?): Job {
    // Without a session no lock is taken and an already completed job is returned.
    if (_state.value.activeSession == null) {
      return completedJob()
    }
    return launchLockedCoReadingMutation {
      val currentState = _state.value
      // Read again inside the mutation because the session may have been cleared while waiting.
      val session = currentState.activeSession ?: return@launchLockedCoReadingMutation
      val generation = readerGeneration
      if (!currentState.recording) {
        val error = runCatching {
          val startLine = session.cursorLineIndex.coerceAtLeast(0)
          val startedAtMs = clock()
          val backendSession = if (repository.supportsCanonicalControl) {
            repository.startRecordingSession(session.id, startLine)
          } else {
            session
          }
          recorder.start(session.id, startLine)
          if (readerGeneration != generation || _state.value.activeSession?.id != session.id) {
            // The reader moved on while the recorder was starting; drop the recording quietly.
            runCatching { recorder.cancelForOwner(session.id) }
            return@runCatching
          }
          // If the backend returns no segments, the local ones are kept so earlier recordings stay
          // visible.
          _state.value = currentState.copy(
            activeSession = backendSession.copy(
              segments = backendSession.segments.ifEmpty { session.segments },
            ),
            notice = null,
            recording = true,
            recordingStartLineIndex = startLine,
            recordingStartedAtMs = startedAtMs,
            recordingStatusText = null,
            error = null,
          )
        }.exceptionOrNull()
        if (error != null) {
          // A failure for a reader that has moved on is dropped rather than shown.
          if (readerGeneration != generation) return@launchLockedCoReadingMutation
          _state.value =
            currentState.copy(
              recording = false,
              recordingStartedAtMs = null,
              recordingStatusText = null,
              error = releaseUiFailureMessage(error, "当前无法开始录音，请稍后再试。"),
            )
        }
        return@launchLockedCoReadingMutation
      }

      val stopLineIndex = resolveStoppedRecordingLineIndex(currentState, currentLineIndex)
      val durationMs = estimatedRecordingDurationMs(currentState)
      val segment = createLocalRecordingSegment(
        session = session,
        startLineIndex = currentState.recordingStartLineIndex,
        endLineIndex = stopLineIndex,
        durationMs = durationMs,
      )
      // Recording is switched off and busy is set before stopping, so the UI shows saving rather
      // than a live recording.
      _state.value =
        currentState.copy(
          recording = false,
          recordingStartedAtMs = null,
          cursorLineIndex = stopLineIndex,
          busy = true,
          recordingStatusText = "正在保存录音",
          error = null,
        )
      val stopError = runCatching {
        val recordedClip = recorder.stopForOwner(session.id)
          ?: throw IllegalStateException("当前录音还没准备好，请稍后再试。")
        if (readerGeneration != generation || _state.value.activeSession?.id != session.id) {
          return@runCatching
        }

        val localSession = mergeLocalRecordingSegment(session, segment)
        // The estimated duration is replaced with the measured clip duration.
        val finalLocalSession = replaceLocalRecordingSegmentDuration(
          session = localSession,
          segmentId = segment.segmentId,
          durationMs = recordedClip.durationMs,
        )
        // No draft is saved when there is no combined clip.
        recorder.buildCombinedClipForOwner(finalLocalSession.id)?.let { clip ->
          draftStore.save(
            CoReadingDraft(
              sessionId = finalLocalSession.id,
              callSessionId = finalLocalSession.callSessionId ?: finalLocalSession.callSession?.id,
              mode = finalLocalSession.mode,
              stage = CoReadingDraftStage.CAPTURED,
              clip = clip,
              backendBatchId = null,
              updatedAtMs = clock(),
              cursorLineIndex = finalLocalSession.cursorLineIndex,
              segments = finalLocalSession.segments,
              accountId = localDraftAccountId(finalLocalSession),
              canonicalSpaceId = localDraftSpaceId(finalLocalSession),
            ),
          )
        }
        if (readerGeneration != generation || _state.value.activeSession?.id != session.id) {
          return@runCatching
        }

        // Local state is published before the pause call, so a failing pause still keeps the new
        // segment.
        _state.value =
          currentState.copy(
            activeSession = finalLocalSession,
            notice = null,
            recording = false,
            recordingStartLineIndex = stopLineIndex,
            recordingStartedAtMs = null,
            cursorLineIndex = stopLineIndex,
            busy = false,
            recordingStatusText = null,
            error = null,
          )
        if (repository.supportsCanonicalControl) {
          val pausedSession = repository.pauseSession(session.id, stopLineIndex)
          // The backend session keeps the local segments; a blank control state falls back to
          // "paused".
          val canonicalSession = pausedSession.copy(
            segments = finalLocalSession.segments,
            controlState = pausedSession.controlState?.takeIf { it.isNotBlank() } ?: "paused",
            cursorLineIndex = stopLineIndex,
          )
          val latestState = _state.value
          // Applied only if the same session is still open and no new recording has started.
          if (
            readerGeneration == generation &&
            latestState.activeSession?.id == session.id &&
            !latestState.recording
          ) {
            _state.value =
              latestState.copy(
                activeSession = canonicalSession,
                cursorLineIndex = stopLineIndex,
                recordingStartLineIndex = stopLineIndex,
              )
          }
        }
      }.exceptionOrNull()
      if (stopError != null) {
        if (readerGeneration != generation) return@launchLockedCoReadingMutation
        _state.value =
          _state.value.copy(
            busy = false,
            recording = false,
            recordingStatusText = null,
            recordingStartedAtMs = null,
            error = releaseCoReadingFailureMessage(stopError, "当前无法更新共读状态，请稍后再试。"),
          )
      }
    }
  }
}
