package com.pelvania.mobile.chat

import androidx.lifecycle.ViewModel
import com.pelvania.mobile.releaseUiFailureMessage
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class ChatViewModel(
    private val repository: ChatRepository,
    private val pelvaniaRepository: PairChatPelvaniaRepository? = null,
    private val tonePreSendRepository: TonePreSendRepository? = null,
) : ViewModel() {
    /**
     * With SupervisorJob, one failed launch does not cancel the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val _state = MutableStateFlow(
        ChatUiState()
    )

    fun createTacitQuiz(clientMessageId: String?): Job {
        val current = _state.value
        val targetThreadId = current.threadId.trim()
        if (targetThreadId.isEmpty()) {
            // An empty thread id defers the whole call until the active thread resolves, then
            // retries it with the same clientMessageId.
            return runAfterResolvingActiveThread("当前聊天还没准备好，请稍后再试。") {
                createTacitQuiz(clientMessageId)
            }
        }
        // While a tool request is busy, the call returns without creating a pending message.
        if (current.toolBusy) return completedJob()
        // Reusing the caller's id lets a retry target the same local message and request. A blank
        // or null id gets a fresh attempt id.
        val requestId = clientMessageId?.trim()?.takeIf(String::isNotEmpty)
            ?: repository.newMessageAttemptId()
        val localMessage = buildPendingToolMessage(
            PairChatPelvaniaCommand.TACIT_QUIZ,
            targetThreadId,
            requestId,
            current,
        )
        // Busy is set before the pending message is committed, so a second call made meanwhile
        // returns at the toolBusy check.
        updateChatState { it.copy(toolBusy = true) }
        commitLocalOutgoingMessage(localMessage)
        return scope.launch {
            try {
                // A missing repository raises here and goes through the catch below, so the
                // pending message is marked failed.
                val session = pelvaniaRepository?.createTacitQuizSession(
                    targetThreadId,
                    requestId,
                ) ?: error("当前无法发起默契问答，请稍后再试。")
                // The final message uses the same requestId as the pending one.
                val finalMessage = buildTacitQuizMessage(targetThreadId, requestId, session)
                commitLocalOutgoingMessage(finalMessage)
                updateChatState { it.copy(toolBusy = false) }
                // A failed refresh is only logged; the quiz message is already committed.
                runCatching { refreshActiveThreadSilently(true).join() }
                    .onFailure { t ->
                        logDebug("createTacitQuiz refresh failed threadId=$targetThreadId kind=${t.javaClass.simpleName}")
                    }
            } catch (exc: Exception) {
                // The failure is recorded under the same requestId, and toolBusy is cleared on
                // both paths.
                markLocalOutgoingMessageFailed(
                    targetThreadId,
                    requestId,
                    releaseUiFailureMessage(exc, "当前无法发起默契问答，请稍后重试。"),
                )
                updateChatState { it.copy(toolBusy = false) }
            }
        }
    }

    fun openTacitQuiz(card: ChatTimelineCard): Job {
        val quizSessionId = card.quizSessionId?.trim()?.takeIf(String::isNotEmpty)
            ?: return completedJob("这道默契问答暂时无法打开，请稍后再试。")
        val api = pelvaniaRepository ?: return completedJob("当前无法打开默契问答，请稍后再试。")
        updateChatState {
            it.copy(tacitQuiz = TacitQuizDialogState(quizSessionId = quizSessionId, card = card, loading = true))
        }
        return scope.launch {
            openTacitQuizSession(api, quizSessionId)
        }
    }

    fun submitTacitQuizAnswer(
        selectedOptionId: String? = null,
        textAnswer: String? = null,
    ): Job {
        val quiz = _state.value.tacitQuiz
        val actorView = quiz?.actorView
        val quizSessionId = quiz?.quizSessionId?.trim().orEmpty()
        val optionId = selectedOptionId?.trim()?.takeIf(String::isNotEmpty)
        val answerText = textAnswer?.trim()?.takeIf(String::isNotEmpty)
        val api = pelvaniaRepository
        // Exactly one of an option or a text answer must be given.
        if (
            api == null ||
            actorView == null ||
            quizSessionId.isEmpty() ||
            !actorView.canAnswer ||
            (optionId == null) == (answerText == null)
        ) {
            return completedJob()
        }
        // Loading is set only if the dialog still shows this session; a closed or switched dialog
        // is left as is.
        updateChatState { state ->
            val openQuiz = state.tacitQuiz
            if (openQuiz == null || openQuiz.quizSessionId?.trim() != quizSessionId) state
            else state.copy(tacitQuiz = openQuiz.copy(loading = true))
        }
        return scope.launch {
            submitTacitQuizAnswerSession(api, quizSessionId, optionId, answerText)
        }
    }

    fun nextTacitQuiz(): Job {
        val quiz = _state.value.tacitQuiz
        val actorView = quiz?.actorView
        val quizSessionId = quiz?.quizSessionId?.trim().orEmpty()
        val api = pelvaniaRepository
        if (api == null || actorView == null || quizSessionId.isEmpty() || !actorView.canCreateNext) {
            return completedJob()
        }
        updateChatState { state ->
            val openQuiz = state.tacitQuiz
            if (openQuiz == null || openQuiz.quizSessionId?.trim() != quizSessionId) state
            else state.copy(tacitQuiz = openQuiz.copy(loading = true))
        }
        return scope.launch { nextTacitQuizSession(api, quizSessionId) }
    }

    fun closeTacitQuiz() {
        updateChatState { it.copy(tacitQuiz = null) }
    }

    fun sendText(quote: ChatMessageQuote? = null): Job {
        val current = _state.value
        val text = current.composerText.trim()
        if (text.isEmpty()) {
            // An empty composer yields a completed job with no message shown.
            return Job().apply { complete() }
        }
        if (current.skillState.pendingBusyPrompt != null) {
            return completedJob("请先处理上一条消息的发送选择。")
        }
        return sendTextInternal(
            text,
            null,
            quote ?: current.composerQuote,
        )
    }

    fun sendTextWithClientMessageId(text: String, clientMessageId: String): Job {
        val reusableId = clientMessageId.trim()
        if (reusableId.isEmpty()) return completedJob("消息发送标识无效，请稍后重试。")
        return sendTextInternal(
            text,
            reusableId,
            null,
            true,
        )
    }

    fun sendToneOriginal(): Job {
        val prompt = _state.value.tonePrompt ?: return completedJob()
        if ("send_original" !in prompt.allowedActions || prompt.actionInFlight != null) return completedJob("这张语气检查卡正在处理中，请稍候。")
        val api = tonePreSendRepository ?: return completedJob("发送前检查暂时不可用，请稍后再试。")
        val inFlight = prompt.copy(actionInFlight = "send_original")
        if (!claimToneAction(prompt, inFlight)) return completedJob()
        return scope.launch { sendToneOriginalRequest(api, inFlight) }
    }

    fun requestToneRewrite(): Job {
        val prompt = _state.value.tonePrompt ?: return completedJob()
        if ("rewrite" !in prompt.allowedActions || prompt.actionInFlight != null) return completedJob("这张语气检查卡正在处理中，请稍候。")
        val api = tonePreSendRepository ?: return completedJob("发送前检查暂时不可用，请稍后再试。")
        val requested = prompt.copy(rewriteRequested = true, actionInFlight = "rewrite")
        if (!claimToneAction(prompt, requested)) return completedJob()
        return scope.launch { requestToneRewriteRequest(api, requested) }
    }

    fun confirmToneRewrite(editedText: String? = null): Job {
        val prompt = _state.value.tonePrompt ?: return completedJob()
        if ("confirm_rewrite" !in prompt.allowedActions || prompt.actionInFlight != null) return completedJob("这张语气检查卡正在处理中，请稍候。")
        // A blank edited text falls back to the candidate text.
        val text = editedText?.trim()?.takeIf(String::isNotEmpty) ?: prompt.candidateText
        if (text.isNullOrEmpty()) return completedJob("还没有可确认的柔和说法。")
        val api = tonePreSendRepository ?: return completedJob("发送前检查暂时不可用，请稍后再试。")
        val inFlight = prompt.copy(actionInFlight = "confirm_rewrite")
        if (!claimToneAction(prompt, inFlight)) return completedJob()
        return scope.launch { confirmToneRewriteRequest(api, inFlight, text) }
    }

    fun cancelTonePrompt(): Job {
        val prompt = _state.value.tonePrompt ?: return completedJob()
        // The in-flight check comes first, so a busy card reports that instead of the cancel
        // restriction.
        if (prompt.actionInFlight != null) return completedJob("这张语气检查卡正在处理中，请稍候。")
        if ("cancel" !in prompt.allowedActions) return completedJob("这次发送前检查暂时不能取消，请稍后再试。")
        val inFlight = prompt.copy(rewriteRequested = false, actionInFlight = "cancel", cancelRequested = true)
        if (!claimToneAction(prompt, inFlight)) return completedJob()
        return launchToneCancellation(inFlight)
    }

    // Swaps in nextPrompt only while the state still holds expectedPrompt.
    private fun claimToneAction(expectedPrompt: TonePreSendPrompt, nextPrompt: TonePreSendPrompt): Boolean {
        // The lambda cannot assign a local var from outside, so this flag records whether the swap
        // happened.
        val claimed = Ref.BooleanRef()
        updateChatState { state ->
            if (state.tonePrompt == expectedPrompt) {
                claimed.element = true
                state.copy(tonePrompt = nextPrompt)
            } else {
                state
            }
        }
        return claimed.element
    }

    private fun toneActionIdempotencyKey(prompt: TonePreSendPrompt, action: String): String {
        val attemptId = prompt.clientMessageId.trim()
        require(attemptId.isNotEmpty()) { "Tone attempt id is required" }
        // For example, an attempt id "m1" and action "rewrite" give "m1:tone:rewrite". A blank
        // attempt id throws IllegalArgumentException instead of producing a shared key.
        return "$attemptId:tone:$action"
    }

    private fun launchToneCancellation(prompt: TonePreSendPrompt): Job {
        val api = tonePreSendRepository ?: run {
            // With no repository, the prompt is only dropped locally, and only if it is still the
            // same attempt.
            updateChatState { state ->
                if (state.tonePrompt?.clientMessageId == prompt.clientMessageId) state.copy(tonePrompt = null)
                else state
            }
            return Job().apply { complete() }
        }
        return scope.launch { launchToneCancellationRequest(api, prompt) }
    }
}
