/*
 * Stores the bytes of pending media for a client message and returns the local reference string
 * that the store gives back.
 */
package com.pelvania.mobile.chat

internal class PendingMediaSaveRef(
    private val store: ChatPendingMediaStore,
) {
    operator fun invoke(
        clientMessageId: String,
        mimeType: String,
        fileName: String?,
        bytes: ByteArray,
    ): String {
        // fileName may be null, and it is passed to the store as given.
        return store.save(
            clientMessageId = clientMessageId,
            mimeType = mimeType,
            fileName = fileName,
            bytes = bytes,
        )
    }
}
