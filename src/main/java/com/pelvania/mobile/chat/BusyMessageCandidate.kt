/*
 * Carries one candidate message, held in BusySendDecision's nullable candidate.
 */
package com.pelvania.mobile.chat

/**
 * Only kind is required; the other fields default to null.
 */
data class BusyMessageCandidate(
    val kind: String,
    val text: String? = null,
    val mediaRef: String? = null,
    val operationRef: String? = null
)
