package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.releaseCoReadingFailureMessage
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow

class CoReadingViewModel(
    private val repository: CoReadingRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(CoReadingUiState())
    private var readerGeneration = 0L

    fun startRecordingCountdown(): Job {
        val current = _state.value
        if (current.activeSession == null) {
            // A finished Job is returned on every early exit, so callers can always join the
            // result.
            return completedJob()
        }
        if (current.busy || current.recording || !repository.supportsCanonicalControl) {
            return completedJob()
        }
        return launchLockedCoReadingMutation {
            val latest = _state.value
            val session = latest.activeSession ?: return@launchLockedCoReadingMutation
            // Checked again because another mutation may have started or finished after the outer
            // check.
            if (latest.busy || latest.recording) return@launchLockedCoReadingMutation
            // Captured before the call so the result can be matched to the reader and session it
            // was requested for.
            val generation = readerGeneration
            val sessionId = session.id
            // Setting busy before the network call makes a repeated tap fail the busy check until
            // this call resolves.
            _state.value = latest.copy(
                sessionFailureMessage = null,
                busy = true,
                statusMessage = "正在同步录音倒计时",
            )
            runCatching { repository.startCountdownSession(sessionId) }
                .onSuccess { serverSession ->
                    val resultState = _state.value
                    // Ignore results for a reader or session that has since changed.
                    if (readerGeneration != generation || resultState.activeSession?.id != sessionId) {
                        return@onSuccess
                    }
                    // A null or blank controlState from the server is stored as "counting_down",
                    // so a later cancel still passes its state check.
                    _state.value = resultState.copy(
                        activeSession = serverSession.copy(
                            controlState = serverSession.controlState?.takeIf { it.isNotBlank() }
                                ?: "counting_down",
                        ),
                        sessionFailureMessage = null,
                        busy = false,
                        statusMessage = null,
                    )
                }
                .onFailure { throwable ->
                    val resultState = _state.value
                    if (readerGeneration != generation || resultState.activeSession?.id != sessionId) {
                        return@onFailure
                    }
                    // A failure clears busy and shows a message but keeps the current session.
                    _state.value = resultState.copy(
                        busy = false,
                        statusMessage = null,
                        sessionFailureMessage = releaseCoReadingFailureMessage(
                            throwable,
                            "当前无法同步录音倒计时，请稍后再试。",
                        ),
                    )
                }
        }
    }

    fun cancelRecordingCountdown(): Job {
        val current = _state.value
        val session = current.activeSession ?: return completedJob()
        if (!repository.supportsCanonicalControl || current.busy || current.recording) {
            return completedJob()
        }
        // Normalised before comparing, so " Counting_Down " also counts as counting down.
        val controlState = session.controlState?.trim()?.lowercase()
        if (controlState != "counting_down") {
            return completedJob()
        }
        return launchLockedCoReadingMutation {
            val latest = _state.value
            val latestSession = latest.activeSession ?: return@launchLockedCoReadingMutation
            if (!repository.supportsCanonicalControl || latest.busy || latest.recording) {
                return@launchLockedCoReadingMutation
            }
            // The state may have changed before this block runs, so every precondition is checked
            // again against the latest value.
            if (latestSession.controlState?.trim()?.lowercase() != "counting_down") {
                return@launchLockedCoReadingMutation
            }
            val generation = readerGeneration
            val sessionId = latestSession.id
            _state.value = latest.copy(
                sessionFailureMessage = null,
                busy = true,
                statusMessage = "正在取消录音倒计时",
            )
            runCatching { repository.cancelCountdownSession(sessionId) }
                .onSuccess { serverSession ->
                    val resultState = _state.value
                    // Ignore results for a reader or session that has since changed.
                    if (readerGeneration != generation || resultState.activeSession?.id != sessionId) {
                        return@onSuccess
                    }
                    // The server session is stored as returned, with no default for controlState
                    // as start applies.
                    _state.value = resultState.copy(
                        activeSession = serverSession,
                        sessionFailureMessage = null,
                        busy = false,
                        statusMessage = null,
                    )
                }
                .onFailure { throwable ->
                    val resultState = _state.value
                    if (readerGeneration != generation || resultState.activeSession?.id != sessionId) {
                        return@onFailure
                    }
                    _state.value = resultState.copy(
                        busy = false,
                        statusMessage = null,
                        sessionFailureMessage = releaseCoReadingFailureMessage(
                            throwable,
                            "当前无法取消录音倒计时，请稍后再试。",
                        ),
                    )
                }
        }
    }
}
