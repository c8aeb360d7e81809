/*
 * Holds an entry contract with the thread, session, UI rows and the same paging fields as the
 * timeline response.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeReflectionUiModel(
    val entry: CompanionProbeReflectionEntryContract,
    val thread: CompanionProbeThread,
    val session: CompanionProbeReflectionSession,
    val items: List<CompanionProbeReflectionUiItem>,
    val nextCursor: String?,
    val hasMore: Boolean
)
