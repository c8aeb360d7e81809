/*
 * Describes one visual media item to prefetch, from a local path or a signed URL with an optional
 * Host header.
 */
package com.pelvania.mobile.chat

internal data class ChatMediaVisualPrefetchTarget(
    val cacheKey: String,
    val kind: String,
    val localAttachmentPath: String?,
    val signedUrl: String?,
    val remoteHostHeader: String?,
)
