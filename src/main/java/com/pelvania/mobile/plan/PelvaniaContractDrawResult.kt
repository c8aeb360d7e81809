/*
 * Outcome of a claimed draw: the asset won, its owned quantity, and whether it was already owned.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractDrawResult(
    val rewardClaimId: String,
    val asset: PelvaniaContractAssetCard,
    val ownedQuantity: Int,
    val wasAlreadyOwned: Boolean,
    val participantMode: PelvaniaContractParticipantMode = PelvaniaContractParticipantMode.SINGLE
)
