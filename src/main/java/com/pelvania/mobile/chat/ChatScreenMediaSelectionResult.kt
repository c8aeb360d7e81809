/*
 * Passes a media selection result, with no media mode, to handleMediaSelectionResult, which gets
 * the view model's send and error handlers.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.State

internal class ChatScreenMediaSelectionResult(
    private val latestChatSurfaceActive: State<Boolean>,
    private val viewModel: com.pelvania.mobile.chat.ChatViewModel
) : (Result<ChatOutgoingMediaDraft?>) -> Unit {
    override fun invoke(result: Result<ChatOutgoingMediaDraft?>) {
        // Results that arrive while the chat surface is inactive are dropped.
        if (latestChatSurfaceActive.value) {
            handleMediaSelectionResult(
                result = result,
                mediaMode = null,
                onMediaSelected = viewModel::sendMediaDraft,
                onError = viewModel::showError
            )
        }
    }
}
