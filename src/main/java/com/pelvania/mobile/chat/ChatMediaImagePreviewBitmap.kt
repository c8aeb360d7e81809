/*
 * Packs the inputs for loading a chat image into a suspending no-argument function that a caller
 * can run later.
 */
package com.pelvania.mobile.chat

import androidx.compose.ui.graphics.ImageBitmap

internal class ChatMediaImagePreviewBitmap(
    private val context: android.content.Context,
    private val localAttachmentPath: String?,
    private val signedUrl: String?,
    private val remoteHostHeader: String?,
) : suspend () -> ImageBitmap? {
    override suspend fun invoke(): ImageBitmap? {
        // Each call loads again, since no result is cached here.
        return loadChatImageBitmap(context, localAttachmentPath, signedUrl, remoteHostHeader)
    }
}
