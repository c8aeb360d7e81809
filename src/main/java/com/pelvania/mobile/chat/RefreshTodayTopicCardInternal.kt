/*
 * Refreshes one today-topic card through the repository and waits for a forced silent reload of
 * the active thread, then clears toolBusy. Failures are logged and show a fallback error message.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.releaseUiFailureMessage
import kotlinx.coroutines.CancellationException

internal suspend fun ChatViewModel.refreshTodayTopicCardInternal(
    commandRepository: PairChatPelvaniaRepository,
    normalizedCardId: String
) {
    try {
        commandRepository.refreshTodayTopicCard(normalizedCardId)
        // join() suspends until the forced reload finishes, so toolBusy is cleared only after the
        // refreshed items reach state.
        refreshActiveThreadSilently(force = true).join()
        updateChatState {
            it.copy(
                toolBusy = false
            )
        }
    } catch (error: CancellationException) {
        updateChatState {
            it.copy(
                toolBusy = false
            )
        }
        // Cancellation is rethrown after the reset, so the coroutine still ends as cancelled and
        // is not reported as an ordinary failure.
        throw error
    } catch (error: Exception) {
        logDebug(
            "refreshTodayTopicCard failed cardId=$normalizedCardId " +
                "kind=${error.javaClass.simpleName} message=${error.message.orEmpty()}"
        )
        // Every path clears toolBusy, so the flag never stays set after a failure.
        updateChatState {
            it.copy(
                toolBusy = false,
                errorMessage = error.releaseUiFailureMessage("Unable to refresh topic suggestions right now.")
            )
        }
    }
}
