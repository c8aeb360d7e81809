/*
 * Drives the chat screen by keeping one AiChatUiState in a StateFlow and replacing it with copies
 * as user actions, repository results and voice events arrive. Text and voice sends first show a
 * pending user bubble, then call the repository on the owned coroutine scope and merge the
 * returned conversation, leaving the bubble sent or failed. The live voice session and the
 * read-aloud session are kept apart: starting live voice stops read-aloud, and read-aloud does not
 * start while a live session exists. Tool confirmations move through their own action states.
 * cancelSessionWork ends everything, and callbacks that arrive after it are ignored.
 */
package com.pelvania.mobile.chat

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvania.mobile.releaseUiFailureMessage
import com.pelvania.mobile.app.defaultMobileViewModelDispatcher
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.records.LifeScreenVoiceDraft
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Returns the trimmed text of the newest non-empty assistant message in [nextItems]
 * whose id was not already present in [previousItems], or null if there is none.
 */
internal fun latestNewAssistantText(
    previousItems: List<AiChatMessage>,
    nextItems: List<AiChatMessage>,
): String? {
    // A set gives each id check in the filter below a constant-time lookup. Scanning in reverse
    // makes the last matching item win. Example: previous ids {a, b} and next [a, b, c "hi", d "
    // "] returns "hi", because d is blank after trimming.
    val previousIds = previousItems.mapTo(mutableSetOf()) { it.id }
    return nextItems
        .asReversed()
        .firstOrNull { message ->
            !message.isFromUser &&
                message.text.trim().isNotEmpty() &&
                message.id !in previousIds
        }
        ?.text
        ?.trim()
}

/**
 * All state changes go through _state. The repository does the network and audio work, and this
 * class only decides what to show and when.
 */
internal class AiChatViewModel(
    private val repository: AiChatRepository,
    private val dispatcher: CoroutineDispatcher = defaultMobileViewModelDispatcher()
) : ViewModel() {
    /**
     * With a SupervisorJob, one failed launch does not cancel sibling sends or loads. The
     * dispatcher can be injected so tests can choose where the coroutines run.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    /**
     * Once true, catch blocks and voice event handlers return without writing state, so late
     * results cannot overwrite the reset state.
     */
    private var sessionWorkCancelled = false

    /**
     * The initial support flag is read once from the repository here, and load reads it again
     * after a successful fetch.
     */
    private val _state = MutableStateFlow(
        AiChatUiState(realtimeVoiceSupported = repository.supportsRealtimeVoiceSession())
    )
    val state: StateFlow<AiChatUiState> = _state.asStateFlow()

    /**
     * Set only while a live voice session is open. Send paths check it to decide whether to route
     * text to voice.
     */
    private var realtimeVoiceSession: AiRealtimeVoiceSession? = null
    /**
     * Separate from the live session. It is cleared on stop, failure, Stopped, or a completed
     * snapshot.
     */
    private var autoReadVoiceSession: AiRealtimeVoiceSession? = null
    /**
     * Tells the Stopped handler whether the user asked to leave voice mode (full reset) or the
     * session ended by itself (stay in voice mode).
     */
    private var realtimeVoiceUserClosing = false
    /**
     * Keyed by idempotency key. A draft stays here from the start of a voice send until that send
     * succeeds, so retryFailedMessage can resend the audio.
     */
    private val failedVoiceDrafts = mutableMapOf<String, LifeScreenVoiceDraft>()

    // Cancels the view model's owned scope and stops any running voice sessions.
    fun cancelSessionWork() {
        // Makes repeated calls harmless. This runs from onCleared and may also be called directly.
        if (sessionWorkCancelled) return
        // Set before stopping the sessions, so any events that stop() triggers are ignored by both
        // handlers. After scope.cancel, later launches on this scope do not run their bodies.
        sessionWorkCancelled = true
        realtimeVoiceSession?.stop()
        realtimeVoiceSession = null
        stopAutoReadVoiceSession()
        scope.cancel()
        failedVoiceDrafts.clear()
        // Replaces the whole state instead of copying it. realtimeVoiceSupported takes the
        // AiChatUiState default and is not re-read from the repository.
        _state.value = AiChatUiState()
    }

    fun load(): Job {
        // busy is set before the launch so observers see loading at once. The previous error is
        // dropped.
        _state.value = _state.value.copy(busy = true, errorMessage = null)
        return scope.launch {
            try {
                val conversation = repository.loadConversation()
                _state.value = _state.value.copy(
                    spaceId = conversation.spaceId,
                    conversationId = conversation.conversationId,
                    items = conversation.items,
                    pendingConfirmation = conversation.pendingConfirmation,
                    operation = conversation.operation,
                    busy = false,
                    errorMessage = null,
                    realtimeVoiceSupported = repository.supportsRealtimeVoiceSession()
                )
            } catch (error: Exception) {
                // kotlinx cancellation is this JVM type. Rethrowing it lets a cancelled load end
                // quietly instead of showing an error.
                if (error is CancellationException) throw error
                // After cancelSessionWork, the reset state must not gain an error message.
                if (sessionWorkCancelled) return@launch
                _state.value = _state.value.copy(
                    busy = false,
                    errorMessage = releaseUiFailureMessage(error, "暂时还没能接回你和聆伴的私聊。")
                )
            }
        }
    }

    fun updateComposerText(value: String) {
        // Editing the draft also dismisses any shown error.
        _state.value = _state.value.copy(composerText = value, errorMessage = null)
    }

    /**
     * Only switches the screen into voice mode with a preparing label. No session is opened until
     * startRealtimeVoiceSession.
     */
    fun enterRealtimeVoiceMode() {
        if (!repository.supportsRealtimeVoiceSession()) {
            showError("实时语音尚未接入平台授权通道。")
            return
        }
        stopAutoReadVoiceSession()
        _state.value = _state.value.copy(
            realtimeVoiceMode = true,
            realtimeVoiceStatusLabel = "正在准备实时语音…",
            errorMessage = null
        )
    }

    fun startRealtimeVoiceSession() {
        if (!repository.supportsRealtimeVoiceSession()) {
            showError("实时语音尚未接入平台授权通道。")
            return
        }
        // Guards against a second start while a session exists or one is still starting.
        if (realtimeVoiceSession != null || _state.value.realtimeVoiceStarting) return
        // Read-aloud audio would overlap the live session, so it is stopped first.
        stopAutoReadVoiceSession()
        realtimeVoiceUserClosing = false
        _state.value = _state.value.copy(
            realtimeVoiceMode = true,
            realtimeVoiceActive = false,
            realtimeVoiceStarting = true,
            realtimeVoiceStatusLabel = "正在申请平台实时语音授权…",
            realtimeTranscriptPreview = "",
            realtimeAssistantPreview = "",
            realtimeAssistantSpeaking = false,
            realtimeSpeakerphoneOn = true,
            errorMessage = null
        )
        // Runs on the caller's thread. Later progress arrives only through
        // handleRealtimeVoiceEvent, and on failure every live-voice field returns to its idle
        // value.
        try {
            realtimeVoiceSession = repository.startRealtimeVoiceSession(::handleRealtimeVoiceEvent)
        } catch (error: Exception) {
            realtimeVoiceSession = null
            _state.value = _state.value.copy(
                realtimeVoiceMode = false,
                realtimeVoiceActive = false,
                realtimeVoiceStarting = false,
                realtimeVoiceStatusLabel = "",
                realtimeTranscriptPreview = "",
                realtimeAssistantPreview = "",
                realtimeAssistantSpeaking = false,
                realtimeSpeakerphoneOn = true,
                errorMessage = releaseUiFailureMessage(error, "暂时还没能连上实时语音。")
            )
        }
    }

    fun exitRealtimeVoiceMode() {
        // The field is cleared and realtimeVoiceUserClosing is set before stop(), so a Stopped
        // event raised during stop() takes the full-reset branch.
        val session = realtimeVoiceSession
        realtimeVoiceSession = null
        realtimeVoiceUserClosing = true
        session?.stop()
        _state.value = _state.value.copy(
            realtimeVoiceMode = false,
            realtimeVoiceStarting = false,
            realtimeVoiceActive = false,
            realtimeAssistantSpeaking = false,
            realtimeVoiceStatusLabel = "",
            realtimeTranscriptPreview = "",
            realtimeAssistantPreview = "",
            realtimeSpeakerphoneOn = true
        )
    }

    /**
     * Turning the option off stops any reply being read now. Turning it on reads nothing until the
     * next assistant reply arrives.
     */
    fun toggleAutoReadReplies() {
        val enabled = !_state.value.autoReadRepliesEnabled
        if (!enabled) stopAutoReadVoiceSession()
        _state.value = _state.value.copy(
            autoReadRepliesEnabled = enabled,
            autoReadStarting = false,
            autoReadSpeaking = false,
            autoReadStatusLabel = if (enabled) "聆伴回复后会自动朗读。" else "",
            errorMessage = null
        )
    }

    fun showError(message: String) {
        // Blank messages are dropped so an empty error never replaces a real one.
        val normalized = message.trim()
        if (normalized.isEmpty()) return
        _state.value = _state.value.copy(errorMessage = normalized)
    }

    /**
     * Gives no-op paths a Job that is already complete, so callers can always join or check the
     * result in the same way.
     */
    private fun completedJob(errorMessage: String? = null): Job {
        if (errorMessage != null) {
            showError(errorMessage)
        }
        return Job().apply {
            complete()
        }
    }

    fun sendText(): Job {
        val userText = _state.value.composerText.trim()
        if (userText.isEmpty()) return completedJob()
        // In voice mode the typed text goes through the live session. It is refused while the
        // session is starting, the assistant is speaking, or a send is in flight.
        if (_state.value.realtimeVoiceMode) {
            if (realtimeVoiceSession == null) {
                showError("实时语音还没有接通。")
                return completedJob()
            }
            if (_state.value.realtimeVoiceStarting || _state.value.realtimeAssistantSpeaking || _state.value.sending) {
                showError("等聆伴说完这句，再把这句话发给她吧。")
                return completedJob()
            }
            return submitRealtimeUserText(userText, clearComposer = true)
        }
        // Outside voice mode, typed text goes to the ordinary send and the composer is cleared on
        // success.
        return sendCanonicalText(userText, clearComposer = true)
    }

    /**
     * Sends preset text without touching the composer, and does not route through live voice even
     * in voice mode.
     */
    fun sendQuickText(text: String): Job {
        val userText = text.trim()
        if (userText.isEmpty()) return completedJob()
        return sendCanonicalText(userText, clearComposer = false)
    }

    private fun sendCanonicalText(
        userText: String,
        clearComposer: Boolean,
        clientMessageId: String? = null
    ): Job {
        // Only one send runs at a time, and extra calls are no-ops.
        if (_state.value.sending) return completedJob()
        // A retry passes its old clientMessageId. Example: "ai-local-x" gives the key "ai-local-x"
        // and the id "pending-ai-local-x", so the upsert replaces the failed bubble instead of
        // adding another.
        val idempotencyKey = clientMessageId?.trim()?.takeIf(String::isNotEmpty) ?: "ai-local-${UUID.randomUUID()}"
        val localMessage = AiChatMessage(
            id = "pending-$idempotencyKey",
            role = "user",
            kind = "text",
            text = userText,
            createdAt = Instant.now().toString(),
            sendState = "pending",
            clientMessageId = idempotencyKey
        )
        // Optimistic bubble: the user's text shows with the pending state before the request
        // finishes.
        _state.value = _state.value.copy(
            items = upsertLocalMessage(_state.value.items, localMessage),
            sending = true,
            errorMessage = null
        )
        return scope.launch {
            try {
                // Taken after the pending bubble was added. It is the baseline for spotting a new
                // assistant reply below.
                val previousMessages = _state.value.items
                val conversation = repository.sendText(userText, idempotencyKey)
                // The server list wins, and the local bubble only fills in a missing copy or marks
                // the server's copy as sent.
                val mergedConversation = mergeLocalMessage(conversation, localMessage)
                _state.value = _state.value.copy(
                    spaceId = mergedConversation.spaceId,
                    conversationId = mergedConversation.conversationId,
                    items = mergedConversation.items,
                    pendingConfirmation = mergedConversation.pendingConfirmation,
                    operation = mergedConversation.operation,
                    composerText = if (clearComposer) "" else _state.value.composerText,
                    busy = false,
                    sending = false,
                    errorMessage = null
                )
                // The option is checked when the reply arrives, not when the send began. The new
                // reply is found in the server items, before merging.
                latestNewAssistantText(previousMessages, conversation.items)
                    ?.takeIf { _state.value.autoReadRepliesEnabled }
                    ?.let(::startAutoReadReply)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (sessionWorkCancelled) return@launch
                // The bubble stays in the list with the failed state, which is what makes it
                // eligible for retryFailedMessage. The composer text is left as it was.
                _state.value = _state.value.copy(
                    items = upsertLocalMessage(_state.value.items, localMessage.copy(sendState = "failed")),
                    sending = false,
                    errorMessage = releaseUiFailureMessage(error, "暂时还没能把这句话交给聆伴。")
                )
            }
        }

    }

    fun retryFailedMessage(message: AiChatMessage): Job {
        // Only a failed, non-empty user message can be retried, and not while another send runs.
        if (
            message.sendState != "failed" ||
            !message.isFromUser ||
            message.text.trim().isEmpty() ||
            _state.value.sending
        ) {
            return completedJob()
        }
        // Voice retries need the original audio. If no draft is stored under the message's
        // clientMessageId, an error is shown instead.
        if (message.kind.equals("voice", ignoreCase = true)) {
            val clientMessageId = message.clientMessageId
            val draft = clientMessageId?.let(failedVoiceDrafts::get)
            return if (draft != null) {
                sendVoiceDraft(draft, clientMessageId = clientMessageId)
            } else {
                completedJob("这段语音仍保存在消息里，但本地音频已不可用，请重新录制。")
            }
        }
        // Text retries reuse clientMessageId as the idempotency key, so the new pending bubble
        // replaces the failed one.
        return sendCanonicalText(
            userText = message.text,
            clearComposer = false,
            clientMessageId = message.clientMessageId
        )
    }

    /**
     * Removes any item with the same id, or with the same non-null clientMessageId, then appends
     * the message. The replaced bubble therefore moves to the end. Example: [a, k-pending] with k
     * failed gives [a, k-failed].
     */
    private fun upsertLocalMessage(
        messages: List<AiChatMessage>,
        message: AiChatMessage
    ): List<AiChatMessage> =
        messages.filterNot {
            it.id == message.id ||
                (message.clientMessageId != null && it.clientMessageId == message.clientMessageId)
        } + message

    private fun mergeLocalMessage(
        conversation: AiChatConversationState,
        localMessage: AiChatMessage
    ): AiChatConversationState {
        // Matches by clientMessageId because the server item's id can differ from the local
        // "pending-" id.
        val index = conversation.items.indexOfFirst { it.clientMessageId == localMessage.clientMessageId }
        val items = if (index >= 0) {
            // The server's copy keeps its place and content. It gains the local clientMessageId
            // only if it has none, and becomes sent.
            conversation.items.mapIndexed { current, item ->
                if (current == index) {
                    item.copy(
                        clientMessageId = item.clientMessageId ?: localMessage.clientMessageId,
                        sendState = "sent"
                    )
                } else {
                    item
                }
            }
        } else {
            (conversation.items + localMessage.copy(sendState = "sent")).sortedBy { it.createdAt }
        }
        return conversation.copy(items = items)
    }

    fun sendVoiceDraft(
        draft: LifeScreenVoiceDraft,
        clientMessageId: String? = null
    ): Job {
        if (_state.value.sending) return completedJob()
        // Key priority is an explicit retry id, then the draft's own key, then a new random key.
        val idempotencyKey = clientMessageId?.trim()?.takeIf(String::isNotEmpty)
            ?: draft.idempotencyKey?.trim()?.takeIf(String::isNotEmpty)
            ?: "ai-voice-${UUID.randomUUID()}"
        val localMessage = AiChatMessage(
            id = "pending-$idempotencyKey",
            role = "user",
            kind = "voice",
            text = "语音消息",
            createdAt = Instant.now().toString(),
            sendState = "pending",
            clientMessageId = idempotencyKey
        )
        // Stored before the request, so a failure leaves the audio available for a retry under the
        // same key.
        failedVoiceDrafts[idempotencyKey] = draft
        // sending is set before the bubble is inserted, so no second send can start in between.
        _state.value = _state.value.copy(
            sending = true,
            errorMessage = null
        )
        _state.value = _state.value.copy(
            items = upsertLocalMessage(_state.value.items, localMessage)
        )
        return scope.launch {
            try {
                val conversation = repository.sendVoice(draft)
                // Once the server accepted the audio, the kept draft is no longer needed for
                // retry.
                failedVoiceDrafts.remove(idempotencyKey)
                val mergedConversation = mergeLocalMessage(conversation, localMessage)
                _state.value = _state.value.copy(
                    spaceId = mergedConversation.spaceId,
                    conversationId = mergedConversation.conversationId,
                    items = mergedConversation.items,
                    pendingConfirmation = mergedConversation.pendingConfirmation,
                    operation = mergedConversation.operation,
                    composerText = "",
                    busy = false,
                    sending = false,
                    errorMessage = null
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (sessionWorkCancelled) return@launch
                _state.value = _state.value.copy(
                    items = upsertLocalMessage(_state.value.items, localMessage.copy(sendState = "failed")),
                    sending = false,
                    errorMessage = releaseUiFailureMessage(error, "暂时还没能听懂这段语音。")
                )
            }
        }

    }

    fun confirmPendingAgentTool(): Job = decidePendingAgentTool("accept")

    fun rejectPendingAgentTool(): Job = decidePendingAgentTool("reject")

    private fun decidePendingAgentTool(decision: String): Job {
        // Without a pending confirmation, or while one is already submitting, nothing is sent,
        // which stops double taps.
        val pending = _state.value.pendingConfirmation ?: return completedJob()
        if (pending.actionState == AiChatToolConfirmationActionState.SUBMITTING) return completedJob()
        _state.value = _state.value.copy(
            pendingConfirmation = pending.copy(
                actionState = AiChatToolConfirmationActionState.SUBMITTING
            ),
            errorMessage = null
        )
        return scope.launch {
            try {
                val response = repository.decideAgentToolConfirmation(pending, decision)
                if (decision == "reject") {
                    // A reject clears the stored confirmation and hides it, whatever the response
                    // holds.
                    repository.clearPendingAgentToolConfirmation(_state.value.spaceId.orEmpty())
                    _state.value = _state.value.copy(
                        pendingConfirmation = null,
                        errorMessage = null
                    )
                    return@launch
                }
                // Maps the server resolution onto the UI action state. For example, "retryable"
                // becomes RETRYABLE. A null or unknown state stays SUBMITTING, so the buttons
                // remain locked.
                val nextConfirmation = pending.copy(
                    status = response.confirmation.status,
                    actionState = when (response.resolution?.state) {
                        "completed" -> AiChatToolConfirmationActionState.COMPLETED
                        "retryable" -> AiChatToolConfirmationActionState.RETRYABLE
                        "failed_nonretryable" -> AiChatToolConfirmationActionState.FAILED
                        else -> AiChatToolConfirmationActionState.SUBMITTING
                    }
                )
                // Only a completed accept clears the repository's stored confirmation. The UI
                // still shows it with the COMPLETED state.
                if (nextConfirmation.actionState == AiChatToolConfirmationActionState.COMPLETED) {
                    repository.clearPendingAgentToolConfirmation(_state.value.spaceId.orEmpty())
                }
                _state.value = _state.value.copy(
                    pendingConfirmation = nextConfirmation,
                    errorMessage = null
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (sessionWorkCancelled) return@launch
                // Any failure returns the original confirmation with the RETRYABLE state, so the
                // user can decide again.
                _state.value = _state.value.copy(
                    pendingConfirmation = pending.copy(
                        actionState = AiChatToolConfirmationActionState.RETRYABLE
                    ),
                    errorMessage = releaseUiFailureMessage(error, "当前无法记录确认，请稍后重试。")
                )
            }
        }

    }

    /**
     * No-op without a live session. The state flag is not flipped here, and the new value arrives
     * through a SnapshotChanged event's speakerphoneOn.
     */
    fun toggleRealtimeSpeakerphone() {
        val session = realtimeVoiceSession ?: return
        val next = !_state.value.realtimeSpeakerphoneOn
        runCatching { session.setSpeakerphoneEnabled(next) }
            .onFailure { error ->
                showError(releaseUiFailureMessage(error, "暂时还没能切换到想要的通话播放方式。"))
            }
    }

    /**
     * Callback for the live session. Snapshots mirror the session's view, conversation events
     * replace the items (pendingConfirmation is not touched), and final transcripts are sent as
     * user turns.
     */
    private fun handleRealtimeVoiceEvent(event: AiRealtimeVoiceEvent) {
        if (sessionWorkCancelled) return
        when (event) {
            is AiRealtimeVoiceEvent.SnapshotChanged -> {
                _state.value = _state.value.copy(
                    realtimeVoiceMode = true,
                    realtimeVoiceStarting = false,
                    realtimeVoiceActive = event.snapshot.active,
                    realtimeVoiceStatusLabel = event.snapshot.statusLabel,
                    realtimeTranscriptPreview = event.snapshot.transcriptPreview,
                    realtimeAssistantPreview = event.snapshot.assistantPreview,
                    realtimeAssistantSpeaking = event.snapshot.assistantSpeaking,
                    realtimeSpeakerphoneOn = event.snapshot.speakerphoneOn
                )
            }
            is AiRealtimeVoiceEvent.ConversationChanged -> {
                _state.value = _state.value.copy(
                    spaceId = event.conversation.spaceId,
                    conversationId = event.conversation.conversationId,
                    items = event.conversation.items,
                    operation = event.conversation.operation,
                    errorMessage = null
                )
            }
            is AiRealtimeVoiceEvent.FinalTranscript -> {
                // Speech that the session transcribed is sent like typed text, but the composer is
                // kept.
                submitRealtimeUserText(event.text, clearComposer = false)
            }
            is AiRealtimeVoiceEvent.Failed -> {
                // A failure ends the session and leaves voice mode, showing the session's own
                // message.
                realtimeVoiceSession = null
                realtimeVoiceUserClosing = false
                _state.value = _state.value.copy(
                    realtimeVoiceMode = false,
                    realtimeVoiceStarting = false,
                    realtimeVoiceActive = false,
                    realtimeAssistantSpeaking = false,
                    realtimeVoiceStatusLabel = "",
                    realtimeTranscriptPreview = "",
                    realtimeAssistantPreview = "",
                    realtimeSpeakerphoneOn = true,
                    errorMessage = event.message
                )
            }
            AiRealtimeVoiceEvent.Stopped -> {
                realtimeVoiceSession = null
                // After a user exit, every voice field is reset.
                if (realtimeVoiceUserClosing) {
                    realtimeVoiceUserClosing = false
                    _state.value = _state.value.copy(
                        realtimeVoiceMode = false,
                        realtimeVoiceStarting = false,
                        realtimeVoiceActive = false,
                        realtimeAssistantSpeaking = false,
                        realtimeVoiceStatusLabel = "",
                        realtimeTranscriptPreview = "",
                        realtimeAssistantPreview = "",
                        realtimeSpeakerphoneOn = true
                    )
                } else {
                    // The session ended by itself, so the screen stays in voice mode with no
                    // session. Sends then report that voice is not connected until the session is
                    // restarted.
                    _state.value = _state.value.copy(
                        realtimeVoiceMode = true,
                        realtimeVoiceStarting = false,
                        realtimeVoiceActive = false,
                        realtimeAssistantSpeaking = false,
                        realtimeVoiceStatusLabel = "可以继续输入下一句。",
                        realtimeSpeakerphoneOn = true
                    )
                }
            }
        }
    }

    private fun startAutoReadReply(text: String) {
        val normalized = text.trim()
        // Read-aloud never starts while a live session exists, and a new reply replaces any reply
        // still being read.
        if (normalized.isEmpty() || realtimeVoiceSession != null) return
        stopAutoReadVoiceSession()
        _state.value = _state.value.copy(
            autoReadStarting = true,
            autoReadSpeaking = false,
            errorMessage = null,
            autoReadStatusLabel = "正在准备朗读聆伴回复…"
        )
        try {
            // The session is stored before sendText, so a failure in sendText still goes through
            // the catch block, which clears it.
            val session = repository.startTextToSpeechSession(::handleAutoReadVoiceEvent)
            autoReadVoiceSession = session
            session.sendText(normalized)
        } catch (error: Exception) {
            autoReadVoiceSession = null
            _state.value = _state.value.copy(
                autoReadStarting = false,
                autoReadSpeaking = false,
                autoReadStatusLabel = "",
                errorMessage = releaseUiFailureMessage(error, "暂时还没能朗读聆伴的回复。")
            )
        }
    }

    private fun stopAutoReadVoiceSession() {
        // The field is cleared before stop(), so it no longer points at the stopped session.
        val session = autoReadVoiceSession
        autoReadVoiceSession = null
        session?.stop()
    }

    private fun handleAutoReadVoiceEvent(event: AiRealtimeVoiceEvent) {
        if (sessionWorkCancelled) return
        when (event) {
            is AiRealtimeVoiceEvent.SnapshotChanged -> {
                // A completed snapshot ends the session reference without waiting for Stopped.
                if (event.snapshot.completed) autoReadVoiceSession = null
                _state.value = _state.value.copy(
                    autoReadStarting = !event.snapshot.active && !event.snapshot.completed,
                    autoReadSpeaking = event.snapshot.assistantSpeaking,
                    autoReadStatusLabel = when {
                        // Completion shows a fixed label. Otherwise a non-blank session label is
                        // used, and a blank one keeps the current label.
                        event.snapshot.completed -> "聆伴回复已朗读。"
                        event.snapshot.statusLabel.isNotBlank() -> event.snapshot.statusLabel
                        else -> _state.value.autoReadStatusLabel
                    }
                )
            }
            is AiRealtimeVoiceEvent.ConversationChanged -> {
                // Only the conversation identity and items are updated. Operation and errors stay
                // as they are.
                _state.value = _state.value.copy(
                    spaceId = event.conversation.spaceId,
                    conversationId = event.conversation.conversationId,
                    items = event.conversation.items
                )
            }
            is AiRealtimeVoiceEvent.FinalTranscript -> Unit
            is AiRealtimeVoiceEvent.Failed -> {
                autoReadVoiceSession = null
                _state.value = _state.value.copy(
                    autoReadStarting = false,
                    autoReadSpeaking = false,
                    autoReadStatusLabel = "",
                    errorMessage = event.message
                )
            }
            AiRealtimeVoiceEvent.Stopped -> {
                autoReadVoiceSession = null
                // Returns to the enabled hint if the option is still on, or to an empty label if
                // it is off.
                _state.value = _state.value.copy(
                    autoReadStarting = false,
                    autoReadSpeaking = false,
                    autoReadStatusLabel = if (_state.value.autoReadRepliesEnabled) "聆伴回复后会自动朗读。" else ""
                )
            }
        }
    }

    /**
     * Sends one live-voice user turn as a voice-kind bubble carrying the text. Each call uses a
     * new key and stores no draft, so a failed bubble from here finds no audio in
     * retryFailedMessage.
     */
    private fun submitRealtimeUserText(
        text: String,
        clearComposer: Boolean
    ): Job {
        val userText = text.trim()
        // Refused while another send runs or the assistant is speaking, so turns do not overlap.
        if (userText.isEmpty() || _state.value.sending || _state.value.realtimeAssistantSpeaking) {
            return completedJob()
        }
        // Captured now, so the reply is spoken by this session even if the field changes before
        // the request returns.
        val session = realtimeVoiceSession
        if (session == null) {
            return completedJob("实时语音还没有接通。")
        }
        val idempotencyKey = "ai-local-${UUID.randomUUID()}"
        val localMessage = AiChatMessage(
            id = "pending-$idempotencyKey",
            role = "user",
            kind = "voice",
            text = userText,
            createdAt = Instant.now().toString(),
            sendState = "pending",
            clientMessageId = idempotencyKey
        )
        // Includes the pending bubble, and serves as the baseline for finding the new assistant
        // reply after the merge.
        val messagesBeforeSend = upsertLocalMessage(_state.value.items, localMessage)
        _state.value = _state.value.copy(
            items = messagesBeforeSend,
            composerText = if (clearComposer) "" else _state.value.composerText,
            sending = true,
            errorMessage = null,
            realtimeVoiceStatusLabel = "正在把这句话交给聆伴…",
            realtimeTranscriptPreview = userText,
            realtimeAssistantPreview = ""
        )
        return scope.launch {
            try {
                val conversation = repository.sendText(userText, idempotencyKey)
                val mergedConversation = mergeLocalMessage(conversation, localMessage)
                val assistantText = latestNewAssistantText(messagesBeforeSend, mergedConversation.items)
                _state.value = _state.value.copy(
                    spaceId = mergedConversation.spaceId,
                    conversationId = mergedConversation.conversationId,
                    items = mergedConversation.items,
                    pendingConfirmation = mergedConversation.pendingConfirmation,
                    operation = mergedConversation.operation,
                    sending = false,
                    errorMessage = null,
                    realtimeVoiceStatusLabel = when {
                        !assistantText.isNullOrBlank() -> "聆伴正在回应…"
                        conversation.operation != null -> aiChatOperationStatusLabel(conversation.operation)
                            ?: "聆伴已收到，等待安全的服务端回复。"
                        else -> "聆伴已收到，等待安全的服务端回复。"
                    },
                    realtimeAssistantPreview = assistantText.orEmpty()
                )
                // A non-blank reply is passed to the captured session's sendText.
                assistantText
                    ?.takeIf(String::isNotBlank)
                    ?.let(session::sendText)
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (sessionWorkCancelled) return@launch
                // Failure marks the bubble failed and resets the status label, but leaves voice
                // mode and the session running.
                _state.value = _state.value.copy(
                    items = upsertLocalMessage(_state.value.items, localMessage.copy(sendState = "failed")),
                    sending = false,
                    errorMessage = releaseUiFailureMessage(error, "暂时还没能把这句话交给聆伴。"),
                    realtimeVoiceStatusLabel = "实时语音进行中"
                )
            }
        }

    }

    override fun onCleared() {
        // Stops sessions and the scope when the ViewModel is discarded.
        cancelSessionWork()
        super.onCleared()
    }

    companion object {
        /**
         * Both context overloads build a repository and defer to the repository overload. The
         * second one ties that repository to the expected auth session.
         */
        fun factory(context: Context): ViewModelProvider.Factory =
            factory(AiChatRepository.fromContext(context))

        fun factory(
            context: Context,
            expectedSession: NativeAuthSessionSnapshot
        ): ViewModelProvider.Factory = factory(
            AiChatRepository.fromContext(context, expectedSession)
        )

        fun factory(repository: AiChatRepository): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Rejects requests for unrelated ViewModel classes before the unchecked cast.
                    require(modelClass.isAssignableFrom(AiChatViewModel::class.java)) {
                        "Unsupported ViewModel class: ${modelClass.name}"
                    }
                    return AiChatViewModel(repository) as T
                }
            }
        }
    }
}
