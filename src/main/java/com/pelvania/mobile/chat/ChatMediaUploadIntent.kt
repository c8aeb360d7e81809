/*
 * Carries the media key, upload URL, optional completion URL, required headers and expiry for one
 * upload.
 */
package com.pelvania.mobile.chat

data class ChatMediaUploadIntent(
    val mediaKey: String,
    val uploadUrl: String,
    val completeUrl: String? = null,
    val requiredHeaders: Map<String, String> = emptyMap(),
    val expiresAt: String,
)
