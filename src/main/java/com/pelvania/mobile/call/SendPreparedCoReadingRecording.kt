/*
 * Sends a finished two-person co-reading recording and folds the result into the view state. It
 * acts only while the caller's mutation generation is still current. The stored draft's stage
 * picks the path: a draft already pending replacement is resolved without a clip, and otherwise a
 * complete session is sent with the first clip available. Success clears the preview clip and
 * drops local takes, while failure keeps the preview clip and shows an error.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.chat.CoReadingDraftStage
import com.pelvania.mobile.chat.canCompleteCoReadingSession
import com.pelvania.mobile.releaseCoReadingFailureMessage

internal suspend fun NativeCallViewModel.sendPreparedCoReadingRecording(
    mutationGeneration: Long,
    linkedSession: NativeCoReadingSession,
) {
    // A generation that no longer matches means a newer co-reading mutation has started, so this
    // call does nothing.
    if (mutationGeneration != coReadingMutationGeneration) return

    runCatching {
        val draft = readScopedTogetherDraft(linkedSession)
        var session = restorePersistedCoReadingCoverage(linkedSession, draft)
        // The two pending-replacement stages call their resolver without a clip, and a null result
        // becomes an error whose message is shown to the user.
        session = when (draft?.stage) {
            CoReadingDraftStage.COMPLETED_PENDING_REPLACEMENT -> completeCoReadingIfPossible(
                linkedSession,
                null,
                mutationGeneration,
            ) ?: throw IllegalStateException("共读作品已发布，正在准备下一轮录音。")
            CoReadingDraftStage.DISCARDED_PENDING_REPLACEMENT -> {
                recoverPendingTogetherReplacement(
                    linkedSession,
                    CoReadingDraftStage.DISCARDED_PENDING_REPLACEMENT,
                    mutationGeneration,
                )
                    ?: throw IllegalStateException("共读录音已放弃，正在准备下一轮录音。")
            }
            else -> {
                if (!canCompleteCoReadingSession(session)) {
                    throw IllegalStateException("请先完整读完，再发送共读录音。")
                }
                // Clips are tried in this order: the on-screen preview, then the saved draft, then
                // a clip the recorder combines for this session.
                val clip = _state.value.coReadingPreviewClip
                    ?: draft?.clip
                    ?: recorder?.buildCombinedClipForOwner(session.id)
                    ?: throw IllegalStateException("当前录音还没准备好，请稍后再试。")
                // If completion returns null, the state falls back to the linked session passed
                // in, not the restored one.
                completeCoReadingIfPossible(
                    session,
                    clip,
                    mutationGeneration,
                ) ?: linkedSession
            }
        }
        // The calls above suspend, so a newer mutation may have begun meanwhile, and returning
        // here leaves the state untouched.
        if (mutationGeneration != coReadingMutationGeneration) return
        // With canonical take restart, the session's own trimmed control state is kept, and a null
        // or blank value becomes connected_idle (for example, "  " gives connected_idle).
        // Otherwise the control state is forced to paused.
        val restoredControlState = if (coReadingRepository?.supportsCanonicalTakeRestart == true) {
            session.controlState?.trim()?.takeIf { it.isNotEmpty() } ?: "connected_idle"
        } else {
            "paused"
        }
        _state.value = snapshotState(
            coReadingSession = session.copy(
                controlState = restoredControlState,
                controlRevision = session.controlRevision,
                controlUpdatedAt = session.controlUpdatedAt,
            ),
            showVideoSurface = _state.value.showVideoSurface,
            highlightedLineIndex = session.cursorLineIndex,
        ).copy(coReadingPreviewClip = null)
        // A failure to drop the local takes does not fail the send.
        runCatching { recorder?.cancelForOwner(linkedSession.id) }
    }.onFailure { error ->
        if (mutationGeneration == coReadingMutationGeneration) {
            // Errors surface only for the current generation. The session already on screen is
            // preferred over the linked one, and the preview clip is kept.
            val currentState = _state.value
            val fallbackSession = currentState.coReadingSession ?: linkedSession
            _state.value = snapshotState(
                actionErrorMessage = releaseCoReadingFailureMessage(
                    error,
                    "当前无法发送双人共读录音，请稍后再试。",
                ),
                coReadingSession = fallbackSession,
                showVideoSurface = currentState.showVideoSurface,
                highlightedLineIndex = fallbackSession.cursorLineIndex,
            ).copy(coReadingPreviewClip = currentState.coReadingPreviewClip)
        }
    }
}
