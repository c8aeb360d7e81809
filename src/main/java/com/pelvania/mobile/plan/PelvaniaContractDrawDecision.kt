/*
 * Holds the result of a draw: its id, optional target face, actor action and reward status.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractDrawDecision(
    val drawId: String,
    val targetCardFaceId: String? = null,
    val actorAction: String? = null,
    val rewardStatus: String? = null,
    val participantMode: PelvaniaContractParticipantMode = PelvaniaContractParticipantMode.SINGLE,
)
