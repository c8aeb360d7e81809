/*
 * Describes one reward claim for a task; card pool version, design id and award time may be null.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractRewardProjection(
    val rewardClaimId: String,
    val taskId: String,
    val status: String,
    val actorAction: String,
    val cardPoolVersion: String?,
    val cardDesignId: String?,
    val awardedAt: String?
)
