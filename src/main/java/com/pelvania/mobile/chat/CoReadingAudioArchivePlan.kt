/*
 * Pairs a session id with the ordered audio slices to archive.
 */
package com.pelvania.mobile.chat

internal data class CoReadingAudioArchivePlan(
    val sessionId: String,
    val slices: List<CoReadingAudioArchiveSlice>,
)
