/*
 * Holds one termination request from a requester account to a counterparty account for a task,
 * relationship and thread. Status, action and timestamps are kept as plain strings.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractDuoTerminationRequest(
    val terminationRequestId: String,
    val taskId: String,
    val relationshipId: String,
    val requesterAccountId: String,
    val counterpartyAccountId: String,
    val threadId: String,
    val messageId: String? = null,
    val status: String,
    val actorAction: String,
    val invalidationReason: String? = null,
    val expiresAt: String,
    val createdAt: String,
    val respondedAt: String? = null,
)
