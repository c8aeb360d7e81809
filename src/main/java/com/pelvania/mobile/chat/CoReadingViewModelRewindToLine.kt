/*
 * Rewinds the active session locally to an earlier or equal line, removing its stored draft and
 * preview clip and setting the recording start and highlight to that line. Without an active
 * session it does nothing.
 */
package com.pelvania.mobile.chat

internal class CoReadingViewModelRewindToLine(
    private val lineIndex: Int,
    private val model: CoReadingViewModel
) : suspend () -> Unit {
    override suspend fun invoke() {
        val targetLineIndex = lineIndex.coerceAtLeast(0)
        val currentState = model._state.value
        val activeSession = currentState.activeSession ?: return
        // Only backward or same-line moves go ahead: with cursor 5, target 7 returns here while
        // target 3 proceeds.
        if (targetLineIndex > activeSession.cursorLineIndex.coerceAtLeast(0)) return
        // The owner's recording is cancelled when restarting from line zero or while recording;
        // failures here and in the draft removal are ignored.
        if (targetLineIndex == 0 || currentState.recording) {
            runCatching { model.recorder.cancelForOwner(activeSession.id) }
        }
        runCatching { model.draftStore.remove(activeSession.id) }
        model._state.value = currentState.copy(
            activeSession = model.rewindLocalSession(activeSession, targetLineIndex),
            previewClip = null,
            recording = false,
            recordingStartLineIndex = targetLineIndex,
            recordingAnchorEpochMs = null,
            highlightedLineIndex = targetLineIndex,
            busy = false,
            actionErrorMessage = null,
            processingMessage = null
        )
    }
}
