/*
 * Prepares a debug-only draw from the card catalog, passing in the fingerprints left by the
 * previous draw. It then saves the new fingerprints on the view model and moves the draw state to
 * ReadyToChoose with the given preview cards.
 */
package com.pelvania.mobile.plan

internal suspend fun PelvaniaContractViewModel.prepareDebugDraw(
    targetCardFace: PelvaniaContractCardFace,
    cardFaceCatalog: List<PelvaniaContractCardFace>,
    previewCards: List<PelvaniaContractCardFace>
) {
    // System.nanoTime gives each debug draw its own id, which is reused below as the reward claim
    // id.
    val preparation = preparePelvaniaContractDraw(
        drawId = "debug-draw-${System.nanoTime()}",
        targetCardFaceId = targetCardFace.id,
        cardFaceCatalog = cardFaceCatalog,
        previousTrackFingerprint = previousTrackFingerprint,
        previousTrackBatchFingerprint = previousTrackBatchFingerprint,
        isDebugOnly = true
    )
    // Carry the fingerprints forward so the next draw can build on this one.
    previousTrackFingerprint = preparation.trackFingerprint
    previousTrackBatchFingerprint = preparation.trackBatchFingerprint
    // Copying keeps other state fields; the task id is fixed, the mode is always SINGLE and the
    // preparation is attached.
    _state.value = _state.value.copy(
        drawState = PelvaniaContractDrawState.ReadyToChoose(
            taskId = "debug-pelvania-contract-draw",
            rewardClaimId = preparation.drawId,
            previewCards = previewCards,
            participantMode = PelvaniaContractParticipantMode.SINGLE,
            debugPreparation = preparation
        )
    )
}
