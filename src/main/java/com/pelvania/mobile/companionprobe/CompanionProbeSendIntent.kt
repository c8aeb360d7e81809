/*
 * An immutable record of one send intent for a candidate, holding its status, attempt count, retry
 * timing and outcome identifiers, with every timestamp kept as a string.
 */
package com.pelvania.mobile.companionprobe

/**
 * As a data class, equality and copy cover every field, including the nullable outcome timestamps.
 */
data class CompanionProbeSendIntent(
    val id: String,
    val candidateId: String,
    val actorAccountId: String,
    val actorEndpointId: String?,
    val idempotencyKey: String,
    val status: CompanionProbeSendIntentStatus,
    val attemptCount: Int,
    val retryDeadlineAt: String,
    val nextAttemptAt: String?,
    val lastFailureCode: String?,
    val resolvedThreadId: String?,
    val succeededTurnId: String?,
    val createdAt: String,
    val updatedAt: String,
    val succeededAt: String?,
    val failedAt: String?,
    val cancelledAt: String?,
)
