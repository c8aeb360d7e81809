/*
 * Draws a reward card for the claim that is ready, builds the animation plan from the returned
 * face and the faces already known, and moves the draw state to Animating with the result. The
 * track fingerprints stored on the view model carry from one draw to the next, so each plan is
 * built against the draw that finished before it.
 */
package com.pelvania.mobile.plan

internal suspend fun PelvaniaContractViewModel.drawAndAnimateCard(
    current: PelvaniaContractDrawState.ReadyToChoose,
    cardBackSlot: Int,
) {
    val result = if (current.participantMode != PelvaniaContractParticipantMode.DUAL) {
        dataSource.drawReward(current.rewardClaimId, cardBackSlot)
    } else {
        // 双人契约走独立的抽卡接口。
        dataSource.drawDuoReward(current.rewardClaimId, cardBackSlot)
    }
    // 新抽到的卡面放在最前，再按 id 去重。
    val candidateFaces = (listOfNotNull(result.asset.cardFace) + _state.value.snapshot.cardFaces)
        .distinctBy { it.id }
    val animationPlan = preparePelvaniaContractDraw(
        drawId = result.rewardClaimId,
        targetCardFaceId = result.asset.cardFaceId,
        cardFaceCatalog = candidateFaces,
        previousTrackFingerprint = previousTrackFingerprint,
        previousTrackBatchFingerprint = previousTrackBatchFingerprint,
    )
    // Keep this draw's fingerprints so the next preparePelvaniaContractDraw call gets them as the
    // previous ones.
    previousTrackFingerprint = animationPlan.trackFingerprint
    previousTrackBatchFingerprint = animationPlan.trackBatchFingerprint
    // Only drawState changes here; the snapshot and other fields are kept, and the chosen
    // cardBackSlot goes with the result.
    _state.value = _state.value.copy(
        drawState = PelvaniaContractDrawState.Animating(
            preparation = animationPlan,
            committedResult = result,
            cardBackSlot = cardBackSlot,
        ),
    )
}
