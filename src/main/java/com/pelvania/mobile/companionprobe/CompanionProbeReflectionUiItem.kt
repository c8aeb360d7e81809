/*
 * Carries one display row for a reflection timeline.
 */
package com.pelvania.mobile.companionprobe

/**
 * Every field after probeThreadId is optional: each defaults to null, except allowedActions, which
 * defaults to an empty list. As a data class, its equality and copy cover all seventeen fields.
 */
data class CompanionProbeReflectionUiItem(
    val kind: CompanionProbeReflectionUiItemKind,
    val itemId: String,
    val sequence: Int,
    val occurredAt: String,
    val probeThreadId: String,
    val probeTurnId: String? = null,
    val senderAccountId: String? = null,
    val recipientAccountId: String? = null,
    val viewerRole: CompanionProbeTurnViewerRole? = null,
    val allowedActions: List<CompanionProbeTurnAction> = emptyList(),
    val messageId: String? = null,
    val agentSessionId: String? = null,
    val messageRole: CompanionProbeMessageRole? = null,
    val text: String? = null,
    val candidateId: String? = null,
    val parentTurnId: String? = null,
    val noticeCode: String? = null
)
