package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.auth.NativeCoReadingRecordedClip
import com.pelvania.mobile.auth.NativeCoReadingSegment
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.releaseCoReadingFailureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class CoReadingViewModel(
    private val repository: CoReadingRepository,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val draftStore: CoReadingDraftStore = NoOpCoReadingDraftStore,
) : ViewModel() {
    private val _state = MutableStateFlow(CoReadingUiState())
    private var sessionWorkCancelled = false

    // Runs a session action with a loading state; failures other than cancellation become an error message.
    private suspend fun runAction(block: suspend () -> Unit) {
        // On success, isLoading stays true here; updateActiveSession is one path that clears it.
        _state.value = _state.value.copy(isLoading = true, errorMessage = null, infoMessage = null)
        try {
            block()
        } catch (throwable: Throwable) {
            // Rethrowing keeps coroutine cancellation from being shown as an error message.
            if (throwable is CancellationException) throw throwable
            // After session work is cancelled, a late failure leaves the state untouched.
            if (sessionWorkCancelled) return
            _state.value = _state.value.copy(
                isRecording = false,
                recordingAnchorEpochMs = null,
                isLoading = false,
                infoMessage = null,
                errorMessage = releaseCoReadingFailureMessage(
                    throwable,
                    "当前无法更新共读状态，请稍后再试。",
                ),
            )
        }
    }
    private fun updateActiveSession(
        session: NativeCoReadingSession,
        recording: Boolean,
    ) {
        // Recording start and highlight both reset to the session cursor. With the anchor cleared,
        // the estimated duration is 0 until a new anchor is set.
        _state.value = _state.value.copy(
            activeSession = session,
            isRemoteConnected = false,
            remoteCursorLineIndex = null,
            pendingLineIndex = null,
            recordedClip = null,
            isRecording = recording,
            recordingStartLineIndex = session.cursorLineIndex,
            recordingAnchorEpochMs = null,
            highlightedLineIndex = session.cursorLineIndex,
            isLoading = false,
            infoMessage = null,
            errorMessage = null,
        )
    }
    private fun estimatedRecordingDurationMs(state: CoReadingUiState): Int {
        // Returns 0 when no recording anchor is set.
        val anchor = state.recordingAnchorEpochMs ?: return 0
        // A clock that moved backwards gives 0, and the result is capped at Int.MAX_VALUE. For
        // example, anchor 1_000 and clock 4_500 give 3_500 ms.
        return (clock() - anchor).coerceAtLeast(0).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }
    private fun createLocalRecordingSegment(
        session: NativeCoReadingSession,
        startLineIndex: Int,
        endLineIndex: Int,
        durationMs: Int,
    ): NativeCoReadingSegment {
        val start = startLineIndex.coerceAtLeast(0)
        // A negative start becomes 0, and the end is never before the start.
        val end = endLineIndex.coerceAtLeast(start)
        // The clock in the id keeps repeated recordings of the same lines distinct.
        return NativeCoReadingSegment(
            segmentId = "local-${session.id}-$start-$end-${clock()}",
            sessionId = session.id,
            accountId = session.initiatorAccountId,
            startLineIndex = start,
            endLineIndex = end,
            durationMs = durationMs.coerceAtLeast(0),
            mimeType = "audio/mp4",
            audioUrl = "",
            recordedAt = session.updatedAt,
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
        val removedLine = firstRemovedLine - 1
        // The floor of 1 keeps the division below from dividing by zero.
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
    private fun rewindLocalSession(
        session: NativeCoReadingSession,
        lineIndex: Int,
    ): NativeCoReadingSession {
        val firstReplayLine = lineIndex.coerceAtLeast(0)
        // Segments that start at or after the replay line disappear, and a segment that crosses it
        // is shortened.
        val retainedSegments = session.segments.mapNotNull { segment ->
            trimLocalSegmentBeforeLine(segment, firstReplayLine)
        }
        return session.copy(
            cursorLineIndex = firstReplayLine,
            segments = retainedSegments,
        )
    }
    // The new segment is always appended last, and the cursor moves to its end line.
    private fun mergeLocalRecordingSegment(
        session: NativeCoReadingSession,
        segment: NativeCoReadingSegment,
    ): NativeCoReadingSession = session.copy(
        // Segments that reach into the new segment's range are replaced by it.
        cursorLineIndex = segment.endLineIndex,
        segments = session.segments.filter { it.endLineIndex < segment.startLineIndex } + segment,
    )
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
    // A duration that arrives after the active session changed is dropped.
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
        // error() throws IllegalStateException when no session is active.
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
    private suspend fun restorePersistedSoloDraft(): Pair<NativeCoReadingSession, NativeCoReadingRecordedClip?>? {
        val accountId = repository.getCurrentAccountId() ?: return null
        val spaceId = repository.getCurrentSpaceId() ?: return null
        // The draft's account and space are trimmed before comparing, so a draft with a null field
        // never matches.
        val draft = draftStore.readLatest { candidate ->
            candidate.accountId?.trim() == accountId && candidate.spaceId?.trim() == spaceId
        } ?: return null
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
        // Status is trimmed and lowercased, so casing and surrounding spaces do not matter.
        if (serverSession.status.trim().lowercase() in setOf("completed", "discarded", "failed")) {
            // The session has ended on the server, so its local draft is stale.
            draftStore.remove(draft.sessionId)
            return null
        }
        // Server metadata is kept, but the cursor and segments come from the draft. A negative
        // cursor becomes 0.
        val session = serverSession.copy(
            cursorLineIndex = draft.cursorLineIndex.coerceAtLeast(0),
            segments = draft.segments,
        )
        val clip = draft.clip.takeIf { clip ->
            // A captured clip is only restored while the server session is previewing.
            when (draft.stage) {
                // Stages past preview always restore the clip. Stages not listed never restore it.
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
    private suspend fun readScopedSoloDraft(session: NativeCoReadingSession): CoReadingDraft? {
        val accountId = repository.getCurrentAccountId() ?: return null
        val spaceId = repository.getCurrentSpaceId() ?: return null
        // Unlike the restore path, a mismatch here returns null but leaves the stored draft in
        // place.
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
}
