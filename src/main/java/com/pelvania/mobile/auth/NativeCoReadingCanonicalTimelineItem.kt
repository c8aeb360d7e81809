/*
 * Pairs a segment id with an offset in milliseconds; neither has a default.
 */
package com.pelvania.mobile.auth

data class NativeCoReadingCanonicalTimelineItem(
    val segmentId: String,
    val offsetMs: Int,
)
