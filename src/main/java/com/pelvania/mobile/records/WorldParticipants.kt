/*
 * Pairs the current account with a partner, whose account id may be null, and a summary.
 */
package com.pelvania.mobile.records

internal data class WorldParticipants(
    val currentAccountId: String,
    val currentDisplayName: String,
    val partnerAccountId: String? = null,
    val partnerName: String,
    val summary: WorldSummary,
)
