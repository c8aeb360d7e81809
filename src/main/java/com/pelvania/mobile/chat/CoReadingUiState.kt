/*
 * Holds the co-reading screen state as one immutable value, and every field has a default. copy()
 * produces changed instances.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeCoReadingDraftCard
import com.pelvania.mobile.auth.NativeCoReadingRecordedClip
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.auth.NativeCoReadingSnapshot

/**
 * With the defaults, nothing is recording, launching or busy, and both line indexes start at 0.
 * Every nullable field is null, including the messages and the pending result card.
 */
internal data class CoReadingUiState(
  val snapshot: NativeCoReadingSnapshot? = null,
  val activeSession: NativeCoReadingSession? = null,
  val launchingSoloReader: Boolean = false,
  val launchingSoloDraft: NativeCoReadingDraftCard? = null,
  val launchingSoloRequestToken: Long? = null,
  val previewClip: NativeCoReadingRecordedClip? = null,
  val recording: Boolean = false,
  val recordingStartLineIndex: Int = 0,
  val recordingAnchorEpochMs: Long? = null,
  val highlightedLineIndex: Int = 0,
  val busy: Boolean = false,
  val processingMessage: String? = null,
  val actionErrorMessage: String? = null,
  val lastTogetherSessionStartedAt: String? = null,
  val pendingPublishedResultCard: CoReadingPublishedResultCard? = null
)
