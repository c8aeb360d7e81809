/*
 * One take tied to a session and segment; every field has a default.
 */
package com.pelvania.mobile.auth

data class NativeCoReadingCanonicalTake(
    val id: String = "",
    val sessionId: String = "",
    val segmentId: String = "",
    val mediaKey: String = "",
    val durationMs: Int? = null,
    val status: String = "",
    val idempotencyKey: String? = null,
    val createdAt: String = "",
    val updatedAt: String = "",
    val mode: String = "",
    val offsetMs: Int = 0,
    val captureLease: NativeCoReadingCaptureLease? = null,
)
