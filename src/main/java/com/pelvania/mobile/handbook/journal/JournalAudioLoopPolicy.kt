package com.pelvania.mobile.handbook.journal

/**
 * Returns the next start position if it still lies before the maximum duration.
 * Missing or non-positive source durations return null.
 */
internal fun nextJournalAudioLoopOffsetUs(
    currentOffsetUs: Long,
    sourceDurationUs: Long?,
    maximumDurationUs: Long,
): Long? {
    val duration = sourceDurationUs?.takeIf { it > 0L } ?: return null
    val nextOffsetUs = currentOffsetUs + duration
    // The next offset must be strictly below the maximum. With a duration of 4000000 and a maximum
    // of 8000000, offset 0 gives 4000000, but offset 4000000 gives null.
    return nextOffsetUs.takeIf { it < maximumDurationUs }
}
