/*
 * Asks the data source for a draw decision, using the duo request only for DUAL mode. It then maps
 * the returned reward status and actor action to a draw state. Any combination not matched here
 * throws IllegalStateException, for example "ready" with an action other than "draw".
 */
package com.pelvania.mobile.plan

internal suspend fun PelvaniaContractViewModel.prepareDraw(
    resolvedParticipantMode: PelvaniaContractParticipantMode,
    normalizedTaskId: String,
    catalog: List<PelvaniaContractCardFace>
) {
    val prepared = if (resolvedParticipantMode == PelvaniaContractParticipantMode.DUAL) {
        dataSource.requestDuoDrawDecision(normalizedTaskId)
    } else {
        dataSource.requestDrawDecision(normalizedTaskId)
    }
    when {
        // Only ready plus draw lets the user choose; the whole catalog becomes the preview and the
        // drawId becomes the claim id.
        prepared.rewardStatus == "ready" &&
            prepared.actorAction == "draw" -> {
            _state.value = _state.value.copy(
                drawState = PelvaniaContractDrawState.ReadyToChoose(
                    taskId = normalizedTaskId,
                    rewardClaimId = prepared.drawId,
                    previewCards = catalog,
                    participantMode = resolvedParticipantMode
                )
            )
        }

        // "preparing" is matched whatever the actor action is.
        prepared.rewardStatus == "preparing" -> {
            _state.value = _state.value.copy(
                drawState = PelvaniaContractDrawState.RewardPreparing(normalizedTaskId)
            )
        }

        // An awarded reward shows an Error state that sends the user to the card pack rather than
        // drawing again.
        prepared.rewardStatus == "awarded" &&
            prepared.actorAction == "view_card_pack" -> {
            _state.value = _state.value.copy(
                drawState = PelvaniaContractDrawState.Error("奖励已进入卡包，请前往卡包查看")
            )
        }

        else -> throw IllegalStateException("当前奖励不可抽取，请稍后重试")
    }
}
