/*
 * Models the contract card draw as a sealed state type, so a `when` over its variants can be
 * exhaustive. Variants without a preparation carry task and reward-claim ids, while Animating,
 * Ready and Revealed carry a PelvaniaContractDrawPreparation.
 */
package com.pelvania.mobile.plan

/**
 * 灵伴抽契流程的奖励和动画状态。
 */
sealed interface PelvaniaContractDrawState {
    data object Idle : PelvaniaContractDrawState
    data class RewardPreparing(val taskId: String) : PelvaniaContractDrawState
    data class ReadyToChoose(
        val taskId: String,
        val rewardClaimId: String,
        val previewCards: List<PelvaniaContractCardFace>,
        val participantMode: PelvaniaContractParticipantMode = PelvaniaContractParticipantMode.SINGLE,
        val debugPreparation: PelvaniaContractDrawPreparation? = null,
    ) : PelvaniaContractDrawState
    /**
     * Committing records the chosen card back slot together with the claim it belongs to.
     */
    data class Committing(
        val taskId: String,
        val rewardClaimId: String,
        val cardBackSlot: Int,
        val participantMode: PelvaniaContractParticipantMode = PelvaniaContractParticipantMode.SINGLE,
    ) : PelvaniaContractDrawState
    /**
     * Both fields default to null, so this variant can be built before a slot or committed result
     * exists.
     */
    data class Animating(
        val preparation: PelvaniaContractDrawPreparation,
        val committedResult: PelvaniaContractDrawResult? = null,
        val cardBackSlot: Int? = null,
    ) : PelvaniaContractDrawState
    data class Ready(val preparation: PelvaniaContractDrawPreparation) : PelvaniaContractDrawState
    data class Revealed(
        val preparation: PelvaniaContractDrawPreparation,
        val asset: PelvaniaContractAssetCard? = null,
        val committedResult: PelvaniaContractDrawResult? = null,
    ) : PelvaniaContractDrawState
    data class Preparing(
        val taskId: String,
        val previewCards: List<PelvaniaContractCardFace> = emptyList(),
    ) : PelvaniaContractDrawState
    /**
     * Only a message is kept, so no task id survives an error.
     */
    data class Error(val message: String) : PelvaniaContractDrawState
}
