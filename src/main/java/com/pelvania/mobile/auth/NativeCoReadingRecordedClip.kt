/*
 * Holds Base64-encoded audio with its MIME type and millisecond duration.
 */
package com.pelvania.mobile.auth

data class NativeCoReadingRecordedClip(
    val mimeType: String,
    val audioBase64: String,
    val durationMs: Int
)
