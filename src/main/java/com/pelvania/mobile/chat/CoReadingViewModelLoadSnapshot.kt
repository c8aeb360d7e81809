/*
 * Reloads the co-reading snapshot from the repository and merges it into view state. When no
 * session is open and no solo reader is launching, it first restores a persisted solo draft and
 * carries its session, preview clip and cursor line into state. With no current space it only
 * clears the busy, error and processing fields. A generation check drops the result if another
 * reader action began while loading.
 */
package com.pelvania.mobile.chat

internal class CoReadingViewModelLoadSnapshot(
    private val model: CoReadingViewModel,
    private val actionGeneration: Long
) : suspend () -> Unit {
    override suspend fun invoke() {
        if (model.repository.currentSpaceId == null) {
            model._state.value = model._state.value.copy(
                busy = false,
                actionErrorMessage = null,
                processingMessage = null
            )
            return
        }
        val preservedDraft = if (
            model._state.value.activeSession == null &&
            !model._state.value.launchingSoloReader
        ) {
            model.restorePersistedSoloDraft()
        } else {
            null
        }
        val snapshot = model.repository.loadSnapshot()
        // readerGeneration is read again after the suspending load; if it no longer matches the
        // captured value, nothing is written.
        if (model.readerGeneration != actionGeneration) return
        // Restored draft values win over the current ones; recording and its anchor time are reset
        // in every case.
        model._state.value = model._state.value.copy(
            snapshot = snapshot,
            activeSession = preservedDraft?.first ?: model._state.value.activeSession,
            previewClip = preservedDraft?.second ?: model._state.value.previewClip,
            recording = false,
            recordingStartLineIndex = preservedDraft?.first?.cursorLineIndex
                ?: model._state.value.recordingStartLineIndex,
            recordingAnchorEpochMs = null,
            highlightedLineIndex = preservedDraft?.first?.cursorLineIndex
                ?: model._state.value.highlightedLineIndex,
            busy = false,
            actionErrorMessage = null,
            processingMessage = null
        )
    }
}
