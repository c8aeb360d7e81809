package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.releaseUiFailureMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(
    internal val repository: ChatRepository,
    private val pairChatSkillRepository: PairChatSkillRepository? = null,
    private val beforeRealtimeMessageCommit: () -> Unit = {},
    internal val tonePreSendRepository: TonePreSendRepository? = null,
    internal val tonePreSendAttemptStore: TonePreSendAttemptStore? = null,
) : ViewModel() {

    private val scope: CoroutineScope = viewModelScope
    internal val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()
    @Volatile private var realtimeSurfaceActive: Boolean = false
    private val messageStateCommitLock = Any()

    private fun runAfterResolvingActiveThread(
        failureMessage: String,
        action: () -> Job,
    ): Job {
        return scope.launch {
            try {
                val targetThreadId = resolvePelvaniaCommandThreadId()
                if (targetThreadId.isNullOrEmpty()) {
                    updateChatState {
                        it.copy(
                            connectionError = failureMessage,
                            isLoading = false,
                        )
                    }
                    return@launch
                }
                // The returned job completes only after the action's job has finished.
                action().join()
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                updateChatState {
                    it.copy(connectionError = releaseUiFailureMessage(error, failureMessage))
                }
            }
        }
    }

    internal fun describeCoReadingFailure(error: Throwable): String {
        val apiError = error as? NativeAuthApiException
        if (apiError == null) {
            return "kind=${error.javaClass.simpleName} message=${error.message.orEmpty()}"
        }
        // The raw body is flattened to one line and capped at 200 characters so the summary stays
        // on a single log line.
        val rawSummary = apiError.rawJson
            .replace('\n', ' ')
            .replace('\r', ' ')
            .trim()
            .take(200)
        return buildString {
            append("kind=")
            append(apiError.javaClass.simpleName)
            append(" status=")
            append(apiError.statusCode)
            append(" code=")
            append(apiError.code.orEmpty())
            append(" message=")
            append(apiError.message.orEmpty())
            if (rawSummary.isNotEmpty()) {
                append(" raw=")
                append(rawSummary)
            }
        }
    }

    internal suspend fun refreshMediatorProjection() {
        val repository = pairChatSkillRepository ?: return
        val snapshot = try {
            repository.loadMediatorProjection()
        } catch (error: Exception) {
            // Only a 404 clears the projection; other errors leave the current mediator state
            // shown.
            if (error is NativeAuthApiException && error.statusCode == 404) {
                clearMediatorProjection()
            }
            null
        }
        // The busy snapshot is loaded even when the projection load fails, and each result is
        // applied on its own.
        val busySnapshot = try {
            repository.loadBusyStatusSnapshot()
        } catch (_: Exception) {
            null
        }

        snapshot?.let { applyMediatorProjection(it) }
        busySnapshot?.let { applyBusySnapshot(it) }
    }

    private fun fail(error: Exception) {
        updateChatState {
            it.copy(
                isLoading = false,
                decisionWheelAnimationKeys = emptySet(),
                isAiReplyPending = false,
                toolPanelMode = PairChatToolPanelMode.ROOT,
                isDecisionWheelPending = false,
                isSending = false,
                hasActiveOutgoingOperations = hasActiveOutgoingOperations(),
                isSummaryLoading = false,
                hasMoreHistory = hasMoreHistory(),
                connectionError = if (isAuthenticationRecoveryFailure(error)) {
                    null
                } else {
                    releaseUiFailureMessage(error, "当前无法加载这段聊天，请稍后再试。")
                },
            )
        }
    }

    // Auth failures are recovered by the sign-in flow, so they get no inline error message.
    private fun isAuthenticationRecoveryFailure(error: Throwable): Boolean {
        return when (error) {
            is NativeAuthApiException -> error.statusCode == 401
            is IllegalStateException -> error.javaClass == IllegalStateException::class.java &&
                error.message?.trim()?.equals("Authentication Required", ignoreCase = true) == true
            else -> error.cause?.let { isAuthenticationRecoveryFailure(it) } == true
        }
    }

    private suspend fun recoverToneIntent(threadId: String) {
        val targetThreadId = threadId.trim()
        val attemptStore = tonePreSendAttemptStore ?: return
        val repository = tonePreSendRepository ?: return
        val card = attemptStore.read(targetThreadId) ?: return
        val response = try {
            repository.loadSendIntent(card.intentId)
        } catch (error: Exception) {
            logDebug(
                "tone_pre_send_recovery_failed threadId=${targetThreadId} intentId=${card.intentId} message=${error.message}",
            )
            return
        }
        // A response for another intent or thread, or a blank thread id, must not restore a panel.
        if (
            targetThreadId.isEmpty()
            || response.intent.intentId != card.intentId
            || response.intent.threadId.trim() != targetThreadId
        ) {
            logDebug("tone_pre_send_recovery_rejected threadId=${targetThreadId} intentId=${card.intentId}")
            return
        }
        val intent = response.intent
        when (intent.status) {
            "ready", "cancelled" -> {
                attemptStore.clear(targetThreadId)
                return
            }
            "soft_hold", "rewrite_ready", "rewrite_failed" -> Unit
            else -> return
        }
        // Without material or with blank original text, no panel is shown and the stored attempt
        // is kept.
        val material = intent.material ?: return
        val reviewText = material.original.text.trim()
        if (reviewText.isEmpty()) {
            return
        }
        updateChatState {
            it.copy(
                tonePreSendDraft = reviewText,
                tonePreSendIntentId = card.intentId,
                tonePreSendPanel = ToneToolPanelState(
                    mode = "review",
                    intentId = card.intentId,
                    threadId = targetThreadId,
                    eyebrow = "Tone 软停留",
                    title = "刚才的 Tone 还没完成选择",
                    description = "正在从服务端恢复待确认内容。你可以关闭后稍后继续，也可以在这里重试改写或关闭。",
                    presentation = intent.presentation,
                    sourceHint = material.sourceHint,
                    draftText = reviewText,
                    rewriteText = material.rewrite?.text,
                    rewriteStatus = intent.status == "rewrite_ready" || intent.status == "rewrite_failed",
                    rewriteError = material.rewrite?.errorKind,
                    allowCancelOut = intent.allowCancelOut,
                    allowFinalSend = material.allowFinalSend,
                    overrideEligible = intent.overrideEligible,
                    blockedKinds = intent.blockedKinds.toSet(),
                    criticalGuardHit = intent.criticalGuardHit,
                ),
            )
        }
    }

    private fun applyMediatorProjection(snapshot: PairChatMediatorProjection) {
        updateChatState {
            it.copy(mediatorState = snapshot.toUiState())
        }
    }

    private fun clearMediatorProjection() {
        updateChatState { it.copy(mediatorState = null) }
    }

    private fun applyBusySnapshot(snapshot: BusyStatusSnapshot) {
        updateChatState {
            it.copy(
                busyState = snapshot,
                hasActiveOutgoingOperations = if (!it.hasActiveOutgoingOperations && !snapshot.mirrorState) snapshot.busy
                else it.hasActiveOutgoingOperations,
            )
        }
    }

    // Returns the delay in milliseconds before the next realtime poll.
    private suspend fun consumeRealtimeOnceInternal(): Long {
        // An inactive surface never calls the repository and keeps polling at the idle delay.
        if (!realtimeSurfaceActive) return 300L
        // Reading under the commit lock gives a thread id and item list from the same committed
        // state.
        val stateSnapshot = synchronized(messageStateCommitLock) { _state.value }
        val threadId = stateSnapshot.threadId.trim()
        if (threadId.isEmpty()) return 300L
        return try {
            val result = repository.consumeRealtimeOnce(threadId, stateSnapshot.items)
            // The surface can be deactivated while the repository call is suspended, so the result
            // is dropped rather than committed.
            if (!realtimeSurfaceActive) return 300L
            beforeRealtimeMessageCommit()
            // When no state comes back, nothing is committed and the idle 300 ms delay is used.
            val committedState = commitActiveThreadCandidate(result.state) { current, nextState ->
                current.copy(mailbox = decisionWheelMailboxRollbackSnapshot)
                    .mergePairChatMessageState(nextState)
            } ?: return 300L
            if (result.decisionWheelAnimationPointers.isNotEmpty()) {
                val animationKeys = result.decisionWheelAnimationPointers
                    .map { decisionWheelAnimationUiKey(it) }
                    .toSet()
                updateChatState {
                    // The active thread may have changed since the commit, so animation keys are
                    // only added to the thread they belong to.
                    if (it.threadId != committedState.threadId) {
                        it
                    } else {
                        it.copy(decisionWheelAnimationKeys = it.decisionWheelAnimationKeys + animationKeys)
                    }
                }
            }
            enqueueVisibleReadSync(committedState.threadId)
            // Any failed item backs off to 1000 ms, an empty poll waits 300 ms, and a poll that
            // claimed work retries after 120 ms.
            when {
                result.failed > 0 -> 1000L
                result.claimed == 0 -> 300L
                else -> 120L
            }
        } catch (_: Exception) {
            // Back off after a failed poll.
            1000L
        }
    }
}
