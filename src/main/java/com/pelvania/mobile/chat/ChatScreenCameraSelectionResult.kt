/*
 * Forwards a camera media result to handleMediaSelectionResult with mode "camera", which gets the
 * view model's send and error handlers.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.State

internal class ChatScreenCameraSelectionResult(
    private val latestChatSurfaceActive: State<Boolean>,
    private val viewModel: com.pelvania.mobile.chat.ChatViewModel
) : (Result<ChatOutgoingMediaDraft?>) -> Unit {
    override fun invoke(result: Result<ChatOutgoingMediaDraft?>) {
        // Read at call time, so a result that arrives after the chat surface went inactive is
        // dropped.
        if (latestChatSurfaceActive.value) {
            handleMediaSelectionResult(
                result = result,
                mediaMode = "camera",
                onMediaSelected = viewModel::sendMediaDraft,
                onError = viewModel::showError
            )
        }
    }
}
