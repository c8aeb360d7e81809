/*
 * Holds one prepared draw: the card track, the card it must land on, where it stops and how long
 * it runs. Construction throws IllegalArgumentException when these values disagree.
 */
package com.pelvania.mobile.plan

data class PelvaniaContractDrawPreparation(
    val drawId: String,
    val targetCardFaceId: String,
    val cards: List<PelvaniaContractDrawCard>,
    val targetCardIndex: Int,
    val targetStopPercent: Int,
    val durationMs: Long,
    val trackFingerprint: String,
    val trackBatchFingerprint: String,
    val isDebugOnly: Boolean = false
) {
    init {
        require(targetCardFaceId.isNotBlank()) { "targetCardFaceId must not be blank" }
        require(cards.isNotEmpty()) { "draw track must contain cards" }
        // The non-empty check above must run first, and this bounds check must come before the
        // next line's lookup so that lookup cannot index outside cards. Together they tie
        // targetCardIndex to a card whose face id equals targetCardFaceId.
        require(targetCardIndex in cards.indices) { "targetCardIndex must point into cards" }
        require(cards[targetCardIndex].face.id == targetCardFaceId) { "target card must match targetCardFaceId" }
        require(targetStopPercent in PELVANIA_CONTRACT_DRAW_STOP_PERCENT_RANGE) { "targetStopPercent must be between 1 and 100" }
        require(trackBatchFingerprint.isNotBlank()) { "trackBatchFingerprint must not be blank" }
        require(durationMs in PELVANIA_CONTRACT_DRAW_DURATION_RANGE) { "draw duration must be between 4000ms and 6000ms" }
    }
}
