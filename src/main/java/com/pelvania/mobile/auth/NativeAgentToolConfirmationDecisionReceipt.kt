/*
 * Carries one recorded decision on an agent tool confirmation, keeping the raw response as JSON
 * text.
 */
package com.pelvania.mobile.auth

/**
 * Every field is required and none may be null.
 */
data class NativeAgentToolConfirmationDecisionReceipt(
    val decisionId: String,
    val confirmationRef: String,
    val actorAccountId: String,
    val decision: String,
    val idempotencyKey: String,
    val observedStatus: String,
    val acceptedActorAccountIds: List<String>,
    val responseJson: String,
)
