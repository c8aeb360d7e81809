/*
 * Holds one co-reading control update for a session; most fields are optional and stay null when
 * absent.
 */
package com.pelvania.mobile.call

/**
 * cursorLineIndexKnown defaults to true, so the required cursorLineIndex counts as real unless a
 * caller marks it unknown.
 */
data class NativeCoReadingControlSyncEvent(
  val sessionId: String,
  val callSessionId: String? = null,
  val accountId: String? = null,
  val spaceId: String? = null,
  val action: String,
  val cursorLineIndex: Int,
  val cursorLineIndexKnown: Boolean = true,
  val controlState: String? = null,
  val controlRevision: Int? = null,
  val scrollSpeed: Double? = null,
  val updatedAt: String? = null,
  val cursorSegmentId: String? = null,
  val previewOffsetMs: Int? = null,
  val previewPlaybackState: String? = null
)
