package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.releaseCoReadingFailureMessage
import com.pelvania.mobile.auth.NativeCoReadingDraftCard
import com.pelvania.mobile.auth.NativeCoReadingSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class CoReadingViewModel(
    private val repository: CoReadingRepository,
    private val clock: () -> Long,
) : ViewModel() {
    private val _state = MutableStateFlow(CoReadingUiState())
    private var readerGeneration = 0L

    /**
     * Defaults are read from the snapshot on each call, so omitting both starts the draft
     * currently shown.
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
        // A null, empty or whitespace-only draft id starts nothing and returns an already finished
        // job, leaving state untouched.
        val normalizedDraftId = draftId?.trim()?.takeIf { it.isNotEmpty() } ?: return completedJob()
        return launchLockedCoReadingMutation {
            val requestToken = clock()
            // Bumped before the request, so any launch still in flight sees a newer value and
            // treats its own result as stale.
            readerGeneration += 1L
            val generation = readerGeneration
            // A card is shown while launching only if its id matches the trimmed id, otherwise
            // null, so a card from another draft is never displayed.
            val startingDraftCard =
                draftCard?.takeIf { it.draftId == normalizedDraftId }
                    ?: _state.value.snapshot?.draftCard?.takeIf { it.draftId == normalizedDraftId }
            _state.value =
                _state.value.copy(
                    activeSession = null,
                    isLoading = true,
                    launchingDraftCard = startingDraftCard,
                    launchingSoloRequestToken = requestToken,
                    lastSubmit = null,
                    isRecording = false,
                    localProgressLineIndex = 0,
                    pendingVoiceProgressLineIndex = null,
                    highlightTargetLineIndex = 0,
                    isLaunchingSolo = true,
                    statusText = null,
                    failureMessage = null,
                )
            runCatching {
                when (category) {
                    CoReadingSessionCategory.READ_TO_PARTNER -> repository.startReadToPartner(normalizedDraftId)
                    CoReadingSessionCategory.SELF_READ -> repository.startSolo(normalizedDraftId)
                    // Together and unknown categories fall back to a solo start here.
                    CoReadingSessionCategory.TOGETHER_READ,
                    CoReadingSessionCategory.UNKNOWN,
                    -> repository.startSolo(normalizedDraftId)
                }
            }.onSuccess { session ->
                val current = _state.value
                // The clock token alone can repeat when two launches read the same time; the
                // generation counter, bumped once per launch, tells them apart, so only the latest
                // launch may publish its session.
                if (readerGeneration == generation && current.launchingSoloRequestToken == requestToken) {
                    _state.value =
                        current.copy(
                            activeSession = session,
                            isLoading = false,
                            launchingDraftCard = null,
                            launchingSoloRequestToken = null,
                            lastSubmit = null,
                            isRecording = false,
                            localProgressLineIndex = session.cursorLineIndex,
                            pendingVoiceProgressLineIndex = null,
                            highlightTargetLineIndex = session.cursorLineIndex,
                            isLaunchingSolo = false,
                            statusText = null,
                            failureMessage = null,
                        )
                } else {
                    // A newer launch superseded this one; drop the session it created.
                    runCatching { repository.discardSession(session.id) }
                }
            }.onFailure { error ->
                val current = _state.value
                // A stale failure is dropped so it cannot overwrite the newer launch's state;
                // after a current failure activeSession stays null.
                if (readerGeneration == generation && current.launchingSoloRequestToken == requestToken) {
                    _state.value =
                        current.copy(
                            isLoading = false,
                            launchingDraftCard = null,
                            launchingSoloRequestToken = null,
                            isRecording = false,
                            pendingVoiceProgressLineIndex = null,
                            isLaunchingSolo = false,
                            statusText = null,
                            failureMessage = error.releaseCoReadingFailureMessage("当前无法更新共读状态，请稍后再试。"),
                        )
                }
            }
        }
    }

    fun startTogether(onJoined: (NativeCoReadingSession) -> Unit): Job {
        val draftId = _state.value.snapshot?.draftCard?.draftId
        return startTogether(draftId, onJoined)
    }

    fun startTogether(
        draftId: String?,
        onJoined: (NativeCoReadingSession) -> Unit,
    ): Job {
        val normalizedDraftId = draftId?.trim()?.takeIf { it.isNotEmpty() } ?: return completedJob()
        return launchLockedCoReadingMutation {
            runAction { repository.startTogether(normalizedDraftId).also(onJoined) }
        }
    }

    fun rewindToLine(lineIndex: Int): Job {
        val session = _state.value.activeSession ?: return completedJob()
        // Solo rewinds pass no session id.
        if (isSoloCoReadingSessionMode(session.mode)) {
            return launchLockedCoReadingMutation {
                repository.rewindSoloToLine(lineIndex)
            }
        }
        return launchLockedCoReadingMutation {
            runAction { repository.rewindToLine(session.id, lineIndex) }
        }
    }
}
