/*
 * Holds one turn of a probe thread as one viewer sees it: sender, recipient, position, status,
 * body, permitted actions and timestamps. The four outcome timestamps are nullable.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeTurnProjection(
    val probeTurnId: String,
    val probeThreadId: String,
    val spaceId: String,
    val senderAccountId: String,
    val recipientAccountId: String,
    val turnIndex: Int,
    val status: CompanionProbeTurnStatus,
    val body: String,
    val viewerRole: CompanionProbeTurnViewerRole,
    val allowedActions: List<CompanionProbeTurnAction>,
    val createdAt: String,
    val sentAt: String,
    val openedAt: String?,
    val repliedAt: String?,
    val declinedAt: String?,
    val expiredAt: String?,
)
