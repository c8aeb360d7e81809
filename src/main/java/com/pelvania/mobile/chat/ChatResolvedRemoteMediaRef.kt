/*
 * Pairs a signed media URL with an optional host header, null by default.
 */
package com.pelvania.mobile.chat

data class ChatResolvedRemoteMediaRef(
    val signedUrl: String,
    val hostHeader: String? = null,
)
