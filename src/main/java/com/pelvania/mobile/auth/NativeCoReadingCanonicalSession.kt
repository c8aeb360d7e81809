/*
 * Holds one co-reading session's state as an immutable value: identifiers, mode, status, cursor
 * position, control and preview-playback fields, and optional content-version and capture-lease
 * references.
 */
package com.pelvania.mobile.auth

/**
 * Every parameter has a default, so building with no arguments works: strings start empty,
 * counters zero, scrollSpeed 1.0, previewPlaybackState "stopped".
 */
data class NativeCoReadingCanonicalSession(
    val id: String = "",
    val cardId: String = "",
    val spaceId: String = "",
    val actorAccountId: String = "",
    val actorEndpointId: String? = null,
    val mode: String = "",
    val status: String = "",
    val contentId: String = "",
    val cursorLineIndex: Int = 0,
    val callSessionId: String? = null,
    val controlState: String? = null,
    val controlRevision: Int? = null,
    val controlUpdatedAt: String? = null,
    val idempotencyKey: String? = null,
    val startedAt: String = "",
    val completedAt: String? = null,
    val createdAt: String = "",
    val updatedAt: String = "",
    val revision: Int = 0,
    val effectiveAt: String = "",
    val contentVersionRef: NativeCoReadingContentVersionRef? = null,
    val captureLease: NativeCoReadingCaptureLease? = null,
    val scrollSpeed: Double = 1.0,
    val cursorSegmentId: String? = null,
    val previewOffsetMs: Int = 0,
    val previewPlaybackState: String = "stopped"
)
