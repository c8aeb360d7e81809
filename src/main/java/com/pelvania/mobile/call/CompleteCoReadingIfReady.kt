/*
 * Finishes a two-person co-reading session in steps: check that reading is complete, save the
 * recorded clip as a CAPTURED draft, ask the server for a preview, save a PREVIEW_READY draft,
 * then publish the preview. After each suspending step the call compares its generation with the
 * view model's counter and quietly stops if a newer mutation has started. Any failure becomes a
 * dismissed state or an error message.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.chat.CoReadingDraft
import com.pelvania.mobile.chat.CoReadingDraftStage
import com.pelvania.mobile.chat.canCompleteCoReadingSession
import com.pelvania.mobile.releaseCoReadingFailureMessage
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun NativeCallViewModel.completeCoReadingIfReady(mutationGeneration: Long) {
    // A stale generation means a newer co-reading action took over, so this call does nothing.
    if (mutationGeneration != coReadingMutationGeneration) {
        return
    }
    var restoredSession: NativeCoReadingSession? = null
    try {
        val currentSession = prepareCoReadingSessionForExplicitCompletion(mutationGeneration)
            ?: throw IllegalStateException("当前没有正在进行的共读。")
        val session = restorePersistedCoReadingCoverage(currentSession)
        restoredSession = session
        // The session is checked only after persisted coverage is restored, so progress from
        // earlier runs counts toward completion.
        val readingCompleted = canCompleteCoReadingSession(session)
        if (!readingCompleted) {
            throw IllegalStateException("请先完整读完，再结束双人共读。")
        }
        // A negative cursor is clamped, e.g. -1 becomes 0, for both the preview request and the
        // highlighted line.
        val lineIndex = session.cursorLineIndex.coerceAtLeast(0)
        // The clip stored in the scoped draft is preferred; the recorder's combined clip for this
        // session id is the fallback, and having neither is an error.
        val recordingClip = readScopedTogetherDraft(session)?.clip
            ?: recorder?.buildCombinedClipForOwner(session.id)
            ?: throw IllegalStateException("当前录音还没准备好，请稍后再试。")
        // The CAPTURED draft is saved before the network call so the recording survives if the
        // preview step fails.
        draftStore.save(
            CoReadingDraft(
                sessionId = session.id,
                callSessionId = session.callSessionId ?: session.callSession?.id,
                mode = session.mode,
                stage = CoReadingDraftStage.CAPTURED,
                clip = recordingClip,
                null,
                updatedAtEpochMs = clock(),
                cursorLineIndex = session.cursorLineIndex,
                segments = session.segments,
                accountId = localDraftAccountId(session),
                spaceId = localDraftSpaceId(session),
            ),
        )
        if (mutationGeneration != coReadingMutationGeneration) {
            return
        }
        // A missing repository is treated like a failed lookup.
        val previewLookup = coReadingRepository?.previewSession(session.id, lineIndex)
            ?: throw IllegalStateException("当前无法同步共读预览，请稍后再试。")
        // The server must report a preview control state before the client moves to PREVIEW_READY.
        if (!isNativeCoReadingPreviewState(previewLookup.controlState)) {
            throw IllegalStateException("服务端尚未确认共读预览。")
        }
        // Keep the locally recorded segments when the preview comes back without any
        val previewPayload = previewLookup.copy(
            segments = previewLookup.segments.ifEmpty { session.segments },
        )

        // From here on, the error path shows the preview session instead of the restored one.
        restoredSession = previewPayload
        draftStore.save(
            CoReadingDraft(
                sessionId = previewPayload.id,
                callSessionId = previewPayload.callSessionId ?: previewPayload.callSession?.id,
                mode = previewPayload.mode,
                stage = CoReadingDraftStage.PREVIEW_READY,
                clip = recordingClip,
                null,
                updatedAtEpochMs = clock(),
                cursorLineIndex = previewPayload.cursorLineIndex,
                segments = previewPayload.segments,
                accountId = localDraftAccountId(previewPayload),
                spaceId = localDraftSpaceId(previewPayload),
            ),
        )
        if (mutationGeneration != coReadingMutationGeneration) {
            return
        }
        // Publishing clears any earlier error and keeps the current video surface setting.
        _state.value = snapshotState(
            actionErrorMessage = null,
            coReadingSession = previewPayload,
            showVideoSurface = _state.value.showVideoSurface,
            highlightedLineIndex = lineIndex,
        ).copy(coReadingPreviewClip = recordingClip)
    } catch (err: Exception) {
        // Cancellation is rethrown so that coroutine cancellation is not shown as a user error.
        if (err is CancellationException) throw err
        if (mutationGeneration != coReadingMutationGeneration) {
            return
        }

        val latestState = repository.readState()
        // If the repository reports the call as left, the dismissed state replaces the error
        // message.
        if (latestState?.status == "left") {
            _state.value = dismissedLeaveState()
        } else {
            // The error view keeps the newest known session and its cursor, falling back to what
            // is already on screen.
            val fallbackSession = restoredSession ?: _state.value.coReadingSession
            val fallbackLine = fallbackSession?.cursorLineIndex
                ?: _state.value.highlightedLineIndex
            _state.value = snapshotState(
                actionErrorMessage = releaseCoReadingFailureMessage(
                    error = err,
                    fallback = "当前无法结束双人共读，请稍后再试。",
                ),
                coReadingSession = fallbackSession,
                showVideoSurface = _state.value.showVideoSurface,
                highlightedLineIndex = fallbackLine,
            )
        }
    }
}
