/*
 * Immutable value holding one recorded audio clip of a co-reading session, with its line range and
 * Base64 audio.
 */
package com.pelvania.mobile.auth

/**
 * Equality and copy cover all ten fields; supersededAt stays null unless passed.
 */
data class NativeCoReadingSegment(
    val segmentId: String,
    val coReadingSessionId: String,
    val recordedByAccountId: String,
    val startLineIndex: Int,
    val endLineIndex: Int,
    val durationMs: Int,
    val mimeType: String,
    val audioBase64: String,
    val createdAt: String,
    val supersededAt: String? = null
)
