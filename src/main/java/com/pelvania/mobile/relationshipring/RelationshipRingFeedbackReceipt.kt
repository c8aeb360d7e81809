/*
 * Parsed feedback response: the server's feedbackId and its replayed flag.
 */
package com.pelvania.mobile.relationshipring

data class RelationshipRingFeedbackReceipt(
    val feedbackId: String,
    val replayed: Boolean,
)
