package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.auth.NativeCoReadingRecordedClip
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.auth.NativeCoReadingSnapshot
import com.pelvania.mobile.releaseCoReadingFailureMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CoReadingViewModel : ViewModel() {
    private lateinit var repository: CoReadingRepository
    private lateinit var recorder: CoReadingAudioRecorder
    private lateinit var draftStore: CoReadingDraftStore
    private lateinit var scope: CoroutineScope
    private lateinit var coReadingMutationMutex: Mutex
    /**
     * Bumped whenever the reader is closed, discarded or replaced, so a discard that finishes
     * later can tell its session is no longer the one on screen.
     */
    private var readerGeneration: Long = 0L

    private lateinit var _state: MutableStateFlow<CoReadingUiState>

    fun consumePublishedResultCard(publicationToken: Long) {
        // A token mismatch means a newer card replaced this one, so that card is kept.
        val token = _state.value.pendingPublishedResultCard?.publicationToken ?: return
        if (token != publicationToken) return
        _state.value = _state.value.copy(
            pendingPublishedResultCard = null,
        )
    }
    fun closeReader() {
        // Captured before the state is cleared below, because the background cleanup needs the id.
        val sessionId = _state.value.activeSession?.id
        readerGeneration += 1L
        _state.value = _state.value.copy(
            activeSession = null,
            isRecording = false,
            recordingError = null,
            latestCompletedReadLine = null,
            previewClip = null,
            isPreviewPlaying = false,
            replayCueLineIndex = 0,
            previewError = null,
            highlightedLineIndex = 0,
            actionLoading = false,
            actionLoadingMessage = null,
            actionError = null,
        )
        // State is cleared synchronously. Backend cleanup runs later under the mutation mutex so
        // it cannot interleave with a locked discard. Each step is wrapped separately so one
        // failure does not skip the rest.
        scope.launch {
            coReadingMutationMutex.withLock {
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
    private fun discardActiveSession(processingMessage: String): Job = launchLockedCoReadingMutation {
        readerGeneration += 1L
        // Captured after the bump so that any later close or session change makes the checks below
        // fail.
        val generation = readerGeneration
        // With no active session there is nothing to discard remotely, so only the transient
        // reader state is reset.
        val session = _state.value.activeSession ?: run {
            _state.value = _state.value.copy(
                isRecording = false,
                recordingError = null,
                latestCompletedReadLine = null,
                previewClip = null,
                isPreviewPlaying = false,
                replayCueLineIndex = 0,
                previewError = null,
                highlightedLineIndex = 0,
                actionLoading = false,
                actionLoadingMessage = null,
                actionError = null,
            )
            return@launchLockedCoReadingMutation
        }
        // Show an in-flight state while the backend discards the session.
        _state.value = _state.value.copy(
            isPreviewPlaying = false,
            previewError = null,
            actionLoading = true,
            actionLoadingMessage = processingMessage,
            actionError = null,
        )
        val result = runCatching { repository.discardSession(session.id) }
        result.onSuccess {
            runCatching { draftStore.remove(session.id) }
            // Drafts are removed even when stale, but state and recorder are touched only if no
            // close or session switch happened while the backend call ran.
            if (readerGeneration == generation && _state.value.activeSession?.id == session.id) {
                _state.value = _state.value.copy(
                    activeSession = null,
                    isRecording = false,
                    recordingError = null,
                    latestCompletedReadLine = null,
                    previewClip = null,
                    isPreviewPlaying = false,
                    replayCueLineIndex = 0,
                    previewError = null,
                    highlightedLineIndex = 0,
                    actionLoading = false,
                    actionLoadingMessage = null,
                    actionError = null,
                )
                runCatching { recorder.cancelForOwner(session.id) }
            }
        }
        // On failure the session stays active; the error shows only if the same session and
        // generation are still current.
        result.exceptionOrNull()?.takeIf { readerGeneration == generation && _state.value.activeSession?.id == session.id }
            ?.let {
                _state.value = _state.value.copy(
                    actionLoading = false,
                    actionLoadingMessage = null,
                    actionError = releaseCoReadingFailureMessage(
                        it,
                        "\u5f53\u524d\u65e0\u6cd5\u653e\u5f03\u5171\u8bfb\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\u3002",
                    ),
                )
            }
    }
    /**
     * The session's cursor seeds both replay cue and highlight, and a null session resets both to
     * 0.
     */
    fun debugSetActiveSession(session: NativeCoReadingSession?) {
        readerGeneration += 1L
        _state.value = _state.value.copy(
            activeSession = session,
            isRecording = false,
            recordingError = null,
            latestCompletedReadLine = null,
            previewClip = null,
            isPreviewPlaying = false,
            replayCueLineIndex = session?.cursorLineIndex ?: 0,
            previewError = null,
            highlightedLineIndex = session?.cursorLineIndex ?: 0,
            actionLoading = false,
            actionLoadingMessage = null,
            actionError = null,
        )
    }
    fun debugSetHighlightedLineIndex(lineIndex: Int) {
        // Negative indexes are clamped, so -3 becomes 0.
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
    override fun onCleared() {
        // Session work is cancelled before super.onCleared().
        cancelSessionWork()
        super.onCleared()
    }

}
