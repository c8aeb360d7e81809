/*
 * Describes one timeline entry with an Int sequence and a kind, plus three nullable payload fields
 * and a nullable noticeCode.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeTimelineItem(
    val itemId: String,
    val kind: CompanionProbeTimelineItemKind,
    val sequence: Int,
    val occurredAt: String,
    val probeTurn: CompanionProbeTurnProjection?,
    val message: CompanionProbeReflectionMessage?,
    val candidate: CompanionProbeCandidate?,
    val noticeCode: String?,
)
