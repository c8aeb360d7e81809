/*
 * Holds one page of a reflection timeline: thread, session, raw items and paging fields.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeReflectionTimelineResponse(
    val thread: CompanionProbeThread,
    val session: CompanionProbeReflectionSession,
    val items: List<CompanionProbeTimelineItem>,
    val nextCursor: String?,
    val hasMore: Boolean
)
