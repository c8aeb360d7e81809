/*
 * Playback state that the service reports to the UI; null ids mean no active record.
 */
package com.pelvania.mobile.coreadingrecords

data class CoReadingPlaybackSnapshot(
    val accountId: String?,
    val recordId: String?,
    val playing: Boolean,
    val preparing: Boolean = false,
    val positionMs: Long,
    val durationMs: Long,
    val errorMessage: String? = null
)
