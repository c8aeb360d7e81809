package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.releaseCoReadingFailureMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class CoReadingViewModel(
    private val repository: CoReadingRepository = CoReadingRepository(),
    private val recorder: CoReadingAudioRecorder,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val draftStore: CoReadingDraftStore = CoReadingDraftStore()
) : ViewModel() {
    private val _state = MutableStateFlow(CoReadingUiState())
    private var readerGeneration = 0L

    fun completeSolo(): Job {
        // With no active session there is nothing to publish, so an already completed job is
        // returned and state is untouched.
        val session = _state.value.activeSession ?: return completedJob()
        val sessionCategory = session.mode.normalizeCoReadingSessionCategory()
        // The generation and session id are captured before the locked mutation runs. Every later
        // step compares against them and stops if the reader was replaced or reset in the
        // meantime.
        val expectedGeneration = readerGeneration
        val expectedSessionId = session.id
        return launchLockedCoReadingMutation {
            var mediaKey: String? = null

            _state.value = _state.value.copy(
                isAdvancing = true,
                statusLabel = "正在发布共读作品",
                errorMessage = null
            )

            try {
                // Only SELF_READ and READ_TO_PARTNER sessions can be published. A failed check
                // throws, and the catch below turns it into the error message.
                check(sessionCategory == CoReadingSessionCategory.SELF_READ || sessionCategory == CoReadingSessionCategory.READ_TO_PARTNER) {
                    "当前共读方式不可发布。"
                }

                val prev = _state.value
                val currentSession = prev.activeSession ?: session
                if (readerGeneration != expectedGeneration || currentSession.id != expectedSessionId) return@launchLockedCoReadingMutation
                if (currentSession.segments.isEmpty()) {
                    // check(false) always throws, so an empty segment list surfaces as this
                    // message.
                    check(false) { "先录完至少一段，再发布作品。" }
                }
                check(canCompleteCoReadingSession(currentSession)) { "请先读完整篇，再发布作品。" }

                // The scoped draft lets a retry resume. A stored mediaKey skips the upload, and
                // the TAKES_REGISTERED stage skips take registration.
                val scopedDraft = readScopedSoloDraft(currentSession)
                // The clip comes from the preview clip first, then the draft, then a clip the
                // recorder combines for this session.
                var localClip = _state.value.previewClip
                if (localClip == null) {
                    localClip = scopedDraft?.clip
                        ?: recorder.buildCombinedClipForOwner(currentSession.id)
                }
                if (localClip == null) {
                    throw IllegalStateException("当前录音还没准备好，请稍后再试。")
                }

                // The CAPTURED save keeps any mediaKey already in the draft, so a retry after
                // upload does not lose it.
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
                        updatedAt = clock()
                    )
                )
                }

                mediaKey = scopedDraft?.mediaKey
                if (mediaKey == null) {
                    mediaKey = repository.uploadRecordedClip(
                        clip = localClip,
                        spaceId = currentSession.spaceId,
                        sessionId = currentSession.id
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
                                updatedAt = clock()
                            )
                        )
                    }
                }

                // Takes span the whole poem, for example 8 lines give 0..7. With no poem lines,
                // registration is skipped.
                if (currentSession.poemLines.isNotEmpty() && scopedDraft?.stage != CoReadingDraftStage.TAKES_REGISTERED) {
                    if (readerGeneration != expectedGeneration || _state.value.activeSession?.id != expectedSessionId) return@launchLockedCoReadingMutation
                    repository.registerCompletedClipTakes(
                        sessionId = currentSession.id,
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
                            updatedAt = clock()
                        )
                    )
                }

                if (readerGeneration != expectedGeneration || _state.value.activeSession?.id != expectedSessionId) return@launchLockedCoReadingMutation
                // An already-completed conflict yields a null completion, and publishing carries
                // on as if it succeeded.
                val completion = try {
                    repository.completeSession(
                        sessionId = currentSession.id,
                        mediaKey = mediaKey,
                        durationMs = localClip.durationMs
                    )
                } catch (error: Throwable) {
                    // A session that the server already completed counts as published.
                    if (!isAlreadyCompletedCoReadingConflict(error)) throw error
                    null
                }
                // The draft is removed before the generation check, because the server side is
                // already complete either way.
                draftStore.remove(currentSession.id)
                // prev was read before the uploads, so the snapshot draft id comes from the state
                // at the start of publishing.
                val snapshotDraftId = prev.snapshot?.draftCard?.draftId?.trim()?.takeIf { it.isNotEmpty() }
                // A blank card id counts as missing and falls back to the snapshot draft id.
                val completedDraftId = completion?.card?.id?.trim()?.takeIf { it.isNotEmpty() } ?: snapshotDraftId
                val latestState = _state.value
                if (readerGeneration != expectedGeneration || latestState.activeSession?.id != expectedSessionId) return@launchLockedCoReadingMutation

                // Bumping the generation makes any other in-flight mutation for this reader stop
                // at its next check.
                readerGeneration += 1
                _state.value = latestState.copy(
                    activeSession = null,
                    previewClip = null,
                    isRecording = false,
                    recordingElapsedMs = 0,
                    recordingStartedAtMs = null,
                    recordingLevel = 0,
                    isAdvancing = false,
                    statusLabel = null,
                    errorMessage = null,
                    publishedResultCard = completedDraftId
                        ?.takeIf { sessionCategory == CoReadingSessionCategory.READ_TO_PARTNER }
                        ?.let { CoReadingPublishedResultCard(it, clock()) }
                )

                // This runs after the generation bump, so a recorder failure here is ignored and
                // never shows an error.
                runCatching { recorder.cancelForOwner(expectedSessionId) }
            } catch (error: Throwable) {
                val latestState = _state.value
                // An error is shown only if the same reader and session are still current.
                // Otherwise the failure is dropped silently.
                if (readerGeneration == expectedGeneration && latestState.activeSession?.id == expectedSessionId) {
                    _state.value = latestState.copy(
                        isRecording = false,
                        recordingStartedAtMs = null,
                        isAdvancing = false,
                        statusLabel = null,
                        errorMessage = releaseCoReadingFailureMessage(error, "当前无法更新共读状态，请稍后再试。")
                    )
                }
            }
        }
    }

}
