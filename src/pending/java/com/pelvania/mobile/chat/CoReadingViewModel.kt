package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import com.pelvania.mobile.releaseCoReadingFailureMessage
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class CoReadingViewModel(
    private val repository: CoReadingRepository,
    private val recorder: CoReadingAudioRecorder,
    private val dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher(),
    private val clock: () -> Long = System::currentTimeMillis,
    private val draftStore: CoReadingDraftStore = NoopCoReadingDraftStore,
) : ViewModel() {
    private var readerGeneration = 0L

    private var sessionWorkCancelled = false

    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    private val _state = MutableStateFlow(CoReadingUiState())
    val state: StateFlow<CoReadingUiState> = _state.asStateFlow()

    private val coReadingMutationMutex = Mutex()

    val supportsContentSwitch: Boolean
        get() = _state.value.activeSession?.let(repository::supportsContentSwitch) == true

    val supportsCanonicalControl: Boolean
        get() = repository.supportsCanonicalControl

    fun cancelSessionWork() {
        // Runs only once: the scope cannot be restarted after cancel, so later launches on it
        // never run.
        if (sessionWorkCancelled) return
        sessionWorkCancelled = true
        // Bumping the generation makes any in-flight work that captured the old value drop its
        // result instead of writing into the reset state.
        readerGeneration += 1
        scope.cancel()
        // The session id must be read before the next line clears the state, or its recorder owner
        // would never be released.
        _state.value.activeSession?.id?.let(recorder::releaseOwner)
        _state.value = CoReadingUiState()
    }

    fun loadSnapshot(): Job {
        // Captured before launching, so a cancel that lands while waiting for the lock still
        // discards the snapshot.
        val generation = readerGeneration
        return launchLockedCoReadingMutation {
            runAction {
                val snapshot = repository.loadSnapshot()
                if (readerGeneration == generation) {
                    _state.value = _state.value.copy(snapshot = snapshot)
                }
            }
        }
    }

    fun createDraft(
        entrySource: CoReadingEntrySource = CoReadingEntrySource.DUAL_CHAT_FUNCTION,
    ): Job {
        return scope.launch {
            runAction {
                val snapshot = repository.createDraft(entrySource)
                _state.value = _state.value.copy(snapshot = snapshot)
            }
        }
    }

    fun refreshDraft(
        draftId: String? = _state.value.snapshot?.draftCard?.draftId,
    ): Job {
        // A null or blank id makes no request; " abc " is sent as "abc".
        val normalizedDraftId = draftId?.trim()?.takeIf(String::isNotEmpty) ?: return completedJob()
        return scope.launch {
            runAction {
                val snapshot = repository.refreshDraft(normalizedDraftId)
                _state.value = _state.value.copy(snapshot = snapshot)
            }
        }
    }

    fun switchContent(): Job {
        val current = _state.value.activeSession ?: return completedJob()
        if (!repository.supportsContentSwitch(current)) {
            return launchLockedCoReadingMutation {
                _state.value = _state.value.copy(
                    error = "当前服务端暂不支持录音中换文，请返回选文卡刷新内容。",
                )
            }
        }
        return launchLockedCoReadingMutation {
            // Re-read under the lock, since recording or the session may have changed while
            // waiting for it.
            val latest = _state.value
            val activeSession = latest.activeSession ?: return@launchLockedCoReadingMutation
            val generation = readerGeneration
            val sessionId = activeSession.id
            if (latest.recording) {
                _state.value = latest.copy(error = "请先暂停录音，再更换共读内容。")
                return@launchLockedCoReadingMutation
            }
            _state.value = latest.copy(
                loading = true,
                notice = "正在更换共读内容",
                error = null,
            )
            runCatching {
                repository.switchContent(sessionId)
            }.onSuccess { switchedSession ->
                runCatching {
                    // Failure to remove the draft is ignored so that it cannot turn a completed
                    // switch into an error.
                    draftStore.remove(sessionId)
                }
                val freshLatest = _state.value
                // Skip the update if the session was cancelled or replaced meanwhile.
                if (readerGeneration != generation ||
                    freshLatest.activeSession?.id != sessionId
                ) {
                    return@onSuccess
                }
                runCatching {
                    // The old session's recording is cancelled before the state below marks
                    // recording as stopped.
                    recorder.cancelForOwner(sessionId)
                }
                _state.value = freshLatest.copy(
                    activeSession = switchedSession,
                    recordingStartedAtMillis = null,
                    recording = false,
                    syncedLineIndex = switchedSession.cursorLineIndex,
                    lineFeedback = null,
                    pendingLineIndex = switchedSession.cursorLineIndex,
                    loading = false,
                    notice = null,
                    error = null,
                )
            }.onFailure { error ->
                val freshLatest = _state.value
                // The same guard applies to the failure path, so a stale error never lands on a
                // newer session.
                if (readerGeneration != generation ||
                    freshLatest.activeSession?.id != sessionId
                ) {
                    return@launchLockedCoReadingMutation
                }
                _state.value = freshLatest.copy(
                    loading = false,
                    notice = null,
                    error = error.releaseCoReadingFailureMessage("当前无法更换共读内容，请稍后再试。"),
                )
            }
        }
    }

}
