/*
 * Holds a mediation session's id and state, plus optional timestamp strings.
 */
package com.pelvania.mobile.chat

data class MediationSessionSummary(
    val id: String,
    val state: String,
    val lastSharedMessageAt: String? = null,
    val postCooldownObservationStartedAt: String? = null,
)
