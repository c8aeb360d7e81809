/*
 * Fetches a thread's committed state through the view model's repository.
 */
package com.pelvania.mobile.chat

private suspend fun loadRecoveredThreadState(
    viewModel: ChatViewModel,
    currentThreadId: String,
): ChatThreadState = viewModel.repository.loadThread(currentThreadId)
