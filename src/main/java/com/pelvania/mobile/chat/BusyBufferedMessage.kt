/*
 * Holds one buffered message record as immutable values: its links to a decision, a busy status
 * and a thread, and its sender and receiver. It also carries its status, revision, accepted
 * sequence and release attempts, plus optional commit, failure and cancellation details.
 */
package com.pelvania.mobile.chat

/**
 * The commit, failure and cancellation fields default to null, so a record can be built before any
 * outcome exists. Timestamps stay as strings and are never parsed here.
 */
data class BusyBufferedMessage(
    val bufferedMessageId: String,
    val decisionId: String,
    val busyStatusId: String,
    val threadId: String,
    val senderAccountId: String,
    val receiverAccountId: String,
    val status: String,
    val revision: Int,
    val candidate: BusyMessageCandidate?,
    val authoredAt: String,
    val acceptedAt: String,
    val acceptedSequence: Int,
    val releaseDeadlineAt: String?,
    val releaseAttemptCount: Int,
    val committedMessageId: String? = null,
    val committedAt: String? = null,
    val committedAppendSequence: Int? = null,
    val failedAt: String? = null,
    val failureCode: String? = null,
    val retryable: Boolean? = null,
    val cancelledAt: String? = null,
    val createdAt: String,
    val updatedAt: String,
)
