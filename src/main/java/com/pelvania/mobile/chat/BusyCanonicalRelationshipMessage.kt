/*
 * Holds one committed thread message as immutable values, with its commit time and append
 * sequence.
 */
package com.pelvania.mobile.chat

/**
 * Unlike the buffered record, candidate and commit fields here are non-nullable.
 */
data class BusyCanonicalRelationshipMessage(
    val messageId: String,
    val threadId: String,
    val senderAccountId: String,
    val receiverAccountId: String,
    val candidate: BusyMessageCandidate,
    val authoredAt: String,
    val committedAt: String,
    val appendSequence: Int,
)
