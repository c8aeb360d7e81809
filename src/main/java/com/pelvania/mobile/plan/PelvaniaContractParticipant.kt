/*
 * Holds one member's account, display name, optional avatar and today's state, which defaults to
 * PENDING.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractParticipant(
    val accountId: String,
    val displayName: String,
    val avatarUrl: String? = null,
    val todayState: PelvaniaContractDayState = PelvaniaContractDayState.PENDING
)
