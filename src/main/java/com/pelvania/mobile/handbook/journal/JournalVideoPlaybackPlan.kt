/*
 * Answers per element whether it owns the audio and how long it plays; unknown ids get 0 ms.
 */
package com.pelvania.mobile.handbook.journal

internal data class JournalVideoPlaybackPlan(
    val durationsById: Map<String, Long>,
    val audioOwnerId: String?,
    val durationMs: Long,
) {
    fun isAudioEnabled(elementId: String): Boolean = elementId == audioOwnerId

    fun durationFor(elementId: String): Long = durationsById[elementId] ?: 0L
}
