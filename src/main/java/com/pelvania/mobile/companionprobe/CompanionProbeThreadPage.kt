/*
 * Holds a list of threads plus a nullable nextCursor string and a hasMore flag.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeThreadPage(
    val items: List<CompanionProbeThread>,
    val nextCursor: String?,
    val hasMore: Boolean,
)
