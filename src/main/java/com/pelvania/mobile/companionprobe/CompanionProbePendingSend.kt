/*
 * Immutable record of one pending send for a logical intent, holding its idempotency key, retry
 * timing, attempt count and optional status and failure code.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbePendingSend(
    val logicalIntentId: String,
    val candidateId: String,
    val spaceId: String,
    val threadId: String? = null,
    val idempotencyKey: String,
    val retryDeadlineAtEpochMs: Long,
    val nextAttemptAtEpochMs: Long,
    val attemptCount: Int = 0,
    val sendIntentId: String? = null,
    val status: CompanionProbeSendIntentStatus? = null,
    val lastFailureCode: String? = null,
)
