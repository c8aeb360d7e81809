/*
 * Binds a context and a preview request into a no-argument callback that passes the request's
 * media fields to openChatMediaExternally.
 */
package com.pelvania.mobile.chat

internal class ChatMediaPreviewOpenAction(
    private val context: android.content.Context,
    private val request: ChatMediaPreviewRequest,
) : () -> Unit {
    override fun invoke() {
        // Unlike the save action, the request's kind is not passed.
        openChatMediaExternally(
            context,
            request.localAttachmentPath,
            request.signedUrl,
            request.remoteHostHeader,
            request.mimeType,
        )
    }
}
