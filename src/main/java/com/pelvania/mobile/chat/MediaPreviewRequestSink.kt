/*
 * Stores the latest media preview request in state. Each new request replaces the previous one,
 * and nothing here clears it.
 */
package com.pelvania.mobile.chat

import androidx.compose.runtime.MutableState

internal class MediaPreviewRequestSink(
    private val mediaPreviewRequest: MutableState<ChatMediaPreviewRequest?>
) : (ChatMediaPreviewRequest) -> Unit {
    override fun invoke(request: ChatMediaPreviewRequest) {
        mediaPreviewRequest.value = request
    }
}
