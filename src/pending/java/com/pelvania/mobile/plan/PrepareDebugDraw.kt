package com.pelvania.mobile.plan

internal suspend fun PelvaniaContractViewModel.prepareDebugDraw(
    targetCardFace: PelvaniaContractCardFace,
    cardFaceCatalog: List<PelvaniaContractCardFace>,
    previewCards: List<PelvaniaContractCardFace>
) {
    // The nanoTime suffix gives each debug draw its own task id, so repeated debug draws never
    // reuse one.
    val preparation = preparePelvaniaContractDraw(
        normalizedTaskId = "debug-draw-${System.nanoTime()}",
        targetCardFaceId = targetCardFace.id,
        cardFaceCatalog = cardFaceCatalog,
        previousRecordFingerprint = previousTrackFingerprint,
        previousBatchFingerprint = previousTrackBatchFingerprint,
        isDebugDraw = true
    )
    // Carry the fingerprints forward so the next draw can build on this one.
    previousTrackFingerprint = preparation.trackFingerprint
    previousTrackBatchFingerprint = preparation.trackBatchFingerprint
    // Unlike prepareDraw, this state carries the prepared draw and offers previewCards rather than
    // the catalog, always in single mode.
    _state.value = _state.value.copy(
        drawState = PelvaniaContractDrawState.ReadyToChoose(
            decisionDrawId = "debug-pelvania-contract-draw",
            drawId = preparation.drawId,
            candidates = previewCards,
            participantMode = PelvaniaContractParticipantMode.SINGLE,
            draw = preparation
        )
    )
}
