/*
 * Each slice ties a segment and line index to optional millisecond bounds.
 */
package com.pelvania.mobile.chat

internal data class CoReadingAudioArchiveSlice(
    val segmentId: String,
    val lineIndex: Int,
    val relativeStartMs: Int? = null,
    val relativeEndMs: Int? = null,
)
