/*
 * Describes one recording to play: its owner, record, audio URL and millisecond times.
 */
package com.pelvania.mobile.coreadingrecords

internal data class CoReadingPlaybackRequest(
    val accountId: String,
    val recordId: String,
    val audioUrl: String,
    val durationMs: Long,
    val startPositionMs: Long = 0L,
)
