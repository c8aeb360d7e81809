/*
 * Runs the today-topic command on the chat view model in several steps. It checks the entry
 * surface and repository, then asks the repository for a card. It commits that card as a local
 * outgoing message keyed by requestId, closes the panel, and forces a silent refresh. Any
 * non-cancellation failure marks that same message failed and closes the panel.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun ChatViewModel.runPelvaniaCommandTodayTopic(
    entrySurface: PairChatPelvaniaEntrySurface,
    commandRepository: PairChatPelvaniaRepository?,
    threadId: String,
    requestId: String
) {
    try {
        // require and checkNotNull throw ordinary exceptions here, so the outer Exception handler
        // catches them like any other failure.
        require(entrySurface == PairChatPelvaniaEntrySurface.PLUS_MENU) {
            "今日话题只能从输入框右侧的 + 菜单发起。"
        }
        val requestRepository = checkNotNull(commandRepository) {
            "当前无法准备话题卡，请稍后再试。"
        }
        val result = checkNotNull(
            requestRepository.createTodayTopicCard(
                threadId = threadId
            )
        ) {
            "当前无法准备话题卡，请稍后再试。"
        }
        
        // Create local outgoing message for the card
        val cardMessage = buildTodayTopicMessage(
            threadId = threadId,
            clientMessageId = requestId,
            card = result
        )
        commitLocalOutgoingMessage(cardMessage)
        updateChatState(TodayTopicCardSentUpdate)
        
        // Refresh to sync with server
        try {
            // Refresh errors are only logged, so a card already committed is not marked failed.
            refreshActiveThreadSilently(force = true).join()
        } catch (refreshError: Throwable) {
            logDebug(
                "runPelvaniaCommand today_topic refresh failed threadId=$threadId kind=${refreshError.javaClass.simpleName}"
            )
        }
        
    } catch (error: CancellationException) {
        // CancellationException is itself an Exception, so it is rethrown first to let coroutine
        // cancellation propagate instead of being reported as a failure.
        throw error
    } catch (error: Exception) {
        val currentThreadId = _state.value.threadId.trim()
        logDebug(
            "runPelvaniaCommand today_topic failed threadId=$currentThreadId kind=${error.javaClass.simpleName} message=${error.message.orEmpty()}"
        )
        markLocalOutgoingMessageFailed(
            threadId = threadId,
            clientMessageId = requestId,
            errorMessage = releaseUiFailureMessage(
                error = error,
                fallback = "当前无法准备话题卡，请稍后再试。"
            )
        )
        updateChatState(TodayTopicFailedUpdate)
    }
}
