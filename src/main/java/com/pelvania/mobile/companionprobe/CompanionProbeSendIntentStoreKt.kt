/*
 * Normalizes a pending send before it is stored. Required ids are trimmed and must not be empty,
 * optional strings become null when blank, and epoch times and the attempt count are raised to
 * fixed floors. The shared check requiredProbeStoreValue throws IllegalArgumentException naming
 * the field.
 */
@file:JvmName("CompanionProbeSendIntentStoreKt")

package com.pelvania.mobile.companionprobe

internal fun CompanionProbePendingSend.normalized(): CompanionProbePendingSend {
    // Trimming happens before the check, so an id of only spaces fails just like an empty one.
    val normalizedLogicalIntentId = logicalIntentId
                .trim()
                .requiredProbeStoreValue("logicalIntentId")
    val normalizedCandidateId = candidateId
                .trim()
                .requiredProbeStoreValue("candidateId")
    val normalizedSpaceId = spaceId
                .trim()
                .requiredProbeStoreValue("spaceId")
    // Optional fields never throw; a value such as " " is stored as null.
    val normalizedThreadId = threadId?.trim()?.takeIf(String::isNotEmpty)
    val normalizedIdempotencyKey = idempotencyKey
                .trim()
                .requiredProbeStoreValue("idempotencyKey")
    // Both times have a floor of 1 ms, so 0 or -5 becomes 1 and 1700 stays 1700.
    val normalizedRetryDeadlineAtEpochMs = retryDeadlineAtEpochMs.coerceAtLeast(1L)
    val normalizedNextAttemptAtEpochMs = nextAttemptAtEpochMs.coerceAtLeast(1L)
    // A negative count such as -2 becomes 0.
    val normalizedAttemptCount = attemptCount.coerceAtLeast(0)
    val normalizedSendIntentId = sendIntentId?.trim()?.takeIf(String::isNotEmpty)
    val normalizedLastFailureCode = lastFailureCode?.trim()?.takeIf(String::isNotEmpty)

            return copy(
        logicalIntentId = normalizedLogicalIntentId,
        candidateId = normalizedCandidateId,
        spaceId = normalizedSpaceId,
        threadId = normalizedThreadId,
        idempotencyKey = normalizedIdempotencyKey,
        retryDeadlineAtEpochMs = normalizedRetryDeadlineAtEpochMs,
        nextAttemptAtEpochMs = normalizedNextAttemptAtEpochMs,
        attemptCount = normalizedAttemptCount,
        sendIntentId = normalizedSendIntentId,
        lastFailureCode = normalizedLastFailureCode,
    )
}

internal fun String.requiredProbeStoreValue(field: String): String {
    // Does not trim itself, so callers must trim first for blank input to be rejected.
    require(isNotEmpty()) { "Companion Probe $field is required." }
    return this
}
