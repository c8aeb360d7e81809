/*
 * Bundles prompt text and a required cooldown session with an optional mediation session.
 */
package com.pelvania.mobile.chat

data class CooldownActiveDetails(
    val promptText: String,
    val mediationSession: MediationSessionSummary? = null,
    val cooldownSession: CooldownSessionSummary,
)
