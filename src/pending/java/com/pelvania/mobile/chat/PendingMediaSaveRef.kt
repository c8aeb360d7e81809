package com.pelvania.mobile.chat

internal class PendingMediaSaveRef(
    private val store: ChatPendingMediaStore,
) {
    operator fun invoke(
        deviceScopeHash: String,
        mimeType: String,
        fileName: String?,
        bytes: ByteArray,
    ): String {
        // Delegates to the store and returns the string its save produces.
        return store.save(
            deviceScopeHash = deviceScopeHash,
            mimeType = mimeType,
            fileName = fileName,
            bytes = bytes,
        )
    }
}
