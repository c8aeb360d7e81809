/*
 * Holds one co-reading session's state as an immutable value: the poem being read, cursor
 * position, call link, counterpart, segments, control state and preview playback. Timestamps stay
 * as unparsed strings.
 */
package com.pelvania.mobile.auth

/**
 * Only the identity, poem, cursor and creation fields are required. Lists default to empty,
 * nullable links and control fields to null, scroll speed to 1.0, preview offset to 0 and playback
 * to "stopped".
 */
data class NativeCoReadingSession(
    val id: String,
    val spaceId: String,
    val initiatorAccountId: String,
    val mode: String,
    val status: String,
    val poemId: String,
    val poemIndex: Int,
    val poemTitle: String,
    val poemAuthor: String,
    val poemLines: List<String> = emptyList(),
    val cursorLineIndex: Int,
    val callSessionId: String? = null,
    val callSession: NativeCoReadingCallLink? = null,
    val counterpart: NativeCoReadingCounterpart? = null,
    val segments: List<NativeCoReadingSegment> = emptyList(),
    val controlState: String? = null,
    val controlRevision: Int? = null,
    val controlUpdatedAt: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val endedAt: String? = null,
    val lineTimelineMs: List<Int> = emptyList(),
    val scrollSpeed: Double = 1.0,
    val cursorSegmentId: String? = null,
    val previewOffsetMs: Int = 0,
    val previewPlaybackState: String = "stopped"
)
