/*
 * Runs the repository operation, waits for a forced silent refresh, then clears toolBusy. An
 * exception from either step sets an error instead.
 */
package com.pelvania.mobile.chat

internal suspend fun ChatViewModel.runSharedChatTool(
    commandRepository: PairChatPelvaniaRepository,
    operation: suspend PairChatPelvaniaRepository.() -> Unit,
) {
    try {
        commandRepository.operation()
        refreshActiveThreadSilently(force = true).join()
        updateChatState(SharedChatToolFlagCleared)
    } catch (error: Exception) {
        updateChatState(SharedChatToolFailureMessage(error))
    }
}
