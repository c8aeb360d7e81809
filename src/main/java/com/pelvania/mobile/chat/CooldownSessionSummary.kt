/*
 * Holds a cooldown session's id, duration, status and planned end as a string. It also holds an
 * optional actual end, both sides' ready-to-end flags and an optional observation start.
 */
package com.pelvania.mobile.chat

data class CooldownSessionSummary(
    val cooldownSessionId: String,
    val durationMinutes: Int,
    val status: String,
    val plannedEndAt: String,
    val actualEndAt: String? = null,
    val ownReadyToEnd: Boolean = false,
    val counterpartReadyToEnd: Boolean = false,
    val postObservationStartedAt: String? = null,
)
