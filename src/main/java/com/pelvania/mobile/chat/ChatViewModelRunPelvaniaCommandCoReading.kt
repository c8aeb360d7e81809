/*
 * Starts a co-reading from the chat. It asks the repository for a draft snapshot and appends it
 * locally as an outgoing message keyed by requestId. It then closes the panel, then forces a
 * silent thread refresh and waits for it. An exception in the main steps goes to one catch. That
 * catch marks the same local message failed and closes the panel without clearing the composer.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseCoReadingFailureMessage

internal suspend fun ChatViewModel.runPelvaniaCommandCoReading(
    commandRepository: CoReadingRepository?,
    requestId: String,
    threadId: String,
) {
    // This text is both the message thrown when the repository or the draft is null and the
    // fallback passed to releaseCoReadingFailureMessage.
    val fallbackFailureTitle = "当前无法发起共读，请稍后再试。"
    try {
        val repository = commandRepository
            ?: throw IllegalStateException(fallbackFailureTitle)
        val snapshot = repository.createDraft(
            entrySource = CoReadingEntrySource.DUAL_CHAT_FUNCTION,
        ) ?: throw IllegalStateException(fallbackFailureTitle)
        commitLocalOutgoingMessage(
            item = buildCoReadingMessage(
                threadId = threadId,
                clientMessageId = requestId,
                snapshot = snapshot,
            ),
        )
        updateChatState(CoReadingSnapshotStateUpdate)
        // A refresh failure is only logged. runCatching keeps it out of the catch below, so a
        // message that was already committed is never marked failed.
        runCatching {
            refreshActiveThreadSilently(force = true).join()
        }.onFailure { error ->
            logDebug("runPelvaniaCommand co_reading refresh failed threadId=$threadId kind=${error.javaClass.simpleName}")
        }
    } catch (error: Exception) {
        // uiError is always logged, even when the binding case below keeps it out of the local
        // message.
        val uiError = releaseCoReadingFailureMessage(error, fallbackFailureTitle)
        // A binding-required failure leaves the local message without failure text.
        val failureMessage = if (
            error is IllegalStateException &&
            error.message?.trim() == "请先完成关系绑定，再开始共读。"
        ) {
            null
        } else {
            uiError
        }
        logDebug(
            "runPelvaniaCommand co_reading failed threadId=${_state.value.threadId.trim()} " +
                "${describeCoReadingFailure(error)} ui=$uiError",
        )
        markLocalOutgoingMessageFailed(
            threadId = threadId,
            clientMessageId = requestId,
            errorMessage = failureMessage,
        )
        updateChatState(CoReadingFailedStateUpdate)
    }
}

/**
 * Unlike the failure update below, the success update also clears composerText and errorMessage.
 */
private object CoReadingSnapshotStateUpdate : Function1<ChatUiState, ChatUiState> {
    override fun invoke(current: ChatUiState): ChatUiState =
        current.copy(
            panelOpen = false,
            toolBusy = false,
            pelvaniaCard = null,
            skillState = current.skillState.copy(creatingCoReading = false),
            composerText = "",
            errorMessage = null,
        )
}

private object CoReadingFailedStateUpdate : Function1<ChatUiState, ChatUiState> {
    override fun invoke(current: ChatUiState): ChatUiState =
        current.copy(
            panelOpen = false,
            toolBusy = false,
            pelvaniaCard = null,
            skillState = current.skillState.copy(creatingCoReading = false),
        )
}
