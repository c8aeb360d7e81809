/*
 * Holds one probe thread between an initiator and a target account, with status, turn count and
 * deadlines; timestamps are strings and three fields are nullable.
 */
package com.pelvania.mobile.companionprobe

data class CompanionProbeThread(
    val id: String,
    val spaceId: String,
    val initiatorAccountId: String,
    val targetAccountId: String,
    val status: CompanionProbeThreadStatus,
    val turnCount: Int,
    val currentTurnId: String?,
    val createdAt: String,
    val updatedAt: String,
    val currentActionDeadlineAt: String?,
    val absoluteDeadlineAt: String,
    val terminalAt: String?,
)
