/*
 * Holds a proposal id, a status string and an optional selected duration in minutes.
 */
package com.pelvania.mobile.chat

data class CooldownProposalSummary(
    val proposalId: String,
    val selectedDurationMinutes: Int? = null,
    val status: String,
)
