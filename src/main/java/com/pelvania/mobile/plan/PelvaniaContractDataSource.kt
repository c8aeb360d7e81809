/*
 * Suspend-based contract for loading a plan snapshot and for issuing task, reward, card and duo
 * commands, so it must be called from a coroutine.
 */
package com.pelvania.mobile.plan

interface PelvaniaContractDataSource {
    /**
     * The relationship flag, the current account id and both display names are all supplied by the
     * caller.
     */
    suspend fun load(
        relationshipBound: Boolean,
        currentAccountId: String,
        currentDisplayName: String,
        counterpartyDisplayName: String,
    ): PelvaniaContractSnapshot

    /**
     * Returns a command result, whose parts are all optional, rather than a bare task.
     */
    suspend fun createTask(
        template: PelvaniaContractTaskTemplate,
        relationshipBound: Boolean,
    ): PelvaniaContractCommandResult

    suspend fun abandonTask(taskId: String): PelvaniaContractTaskAbandonment

    suspend fun requestDrawDecision(taskId: String): PelvaniaContractDrawDecision

    suspend fun acknowledgeResults(resultBatchId: String): PelvaniaContractResultBatch

    /**
     * The caller picks the card-back slot that the draw is made for.
     */
    suspend fun drawReward(
        rewardClaimId: String,
        cardBackSlot: Int,
    ): PelvaniaContractDrawResult

    /**
     * The result is nullable, so callers must handle a card design that has no detail.
     */
    suspend fun getCard(cardDesignId: String): PelvaniaContractCardDetail?

    suspend fun getDuoInvitation(invitationId: String): PelvaniaContractDuoInvitationResponse

    /**
     * The decision is a plain string, so the type system does not limit its values.
     */
    suspend fun decideDuoInvitation(
        invitationId: String,
        decision: String,
    ): PelvaniaContractDuoInvitationResponse

    suspend fun getDuoReward(rewardClaimId: String): PelvaniaContractRewardProjection

    suspend fun drawDuoReward(
        rewardClaimId: String,
        cardBackSlot: Int,
    ): PelvaniaContractDrawResult

    suspend fun getDuoTask(taskId: String): PelvaniaContractTask

    suspend fun requestDuoDrawDecision(taskId: String): PelvaniaContractDrawDecision

    suspend fun requestDuoTermination(taskId: String): PelvaniaContractDuoTerminationResponse

    suspend fun getDuoTermination(terminationRequestId: String): PelvaniaContractDuoTerminationResponse

    suspend fun decideDuoTermination(
        terminationRequestId: String,
        decision: String,
    ): PelvaniaContractDuoTerminationResponse
}
