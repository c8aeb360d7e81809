package com.pelvania.mobile.chat

/**
 * Modes for how a media preview may be opened.
 */
internal enum class ChatMediaPreviewMode {
    IN_APP,
    EXTERNAL_ONLY,
}
