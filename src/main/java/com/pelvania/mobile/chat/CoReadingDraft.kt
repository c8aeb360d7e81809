/*
 * Records a draft's progress for a session: its stage, any recorded clip and media key, and the
 * update time in epoch milliseconds. The cursor, segments and ids after the timestamp have
 * defaults, so callers may omit them.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeCoReadingRecordedClip
import com.pelvania.mobile.auth.NativeCoReadingSegment

internal data class CoReadingDraft(
    val sessionId: String,
    val callSessionId: String?,
    val mode: String,
    val stage: CoReadingDraftStage,
    val clip: NativeCoReadingRecordedClip?,
    val mediaKey: String?,
    val updatedAtEpochMs: Long,
    val cursorLineIndex: Int = 0,
    val segments: List<NativeCoReadingSegment> = emptyList(),
    val replacementSessionId: String? = null,
    val accountId: String? = null,
    val spaceId: String? = null,
)
