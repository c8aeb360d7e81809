package com.pelvania.mobile.chat

/**
 * Only kind and label are required; the other fields default to null.
 */
data class ChatMediaPreviewRequest(
    val kind: String,
    val label: String,
    val localAttachmentPath: String? = null,
    val signedUrl: String? = null,
    val remoteHostHeader: String? = null,
    val mimeType: String? = null,
)
