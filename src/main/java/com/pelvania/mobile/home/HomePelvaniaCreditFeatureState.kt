/*
 * Result of deriveFeatureState for one feature; both owner fields default to fixed strings unless
 * a caller passes others.
 */
package com.pelvania.mobile.home

data class HomePelvaniaCreditFeatureState(
    val feature: HomePelvaniaCreditFeature,
    val availability: HomePelvaniaCreditFeatureAvailability,
    val degradationState: HomePelvaniaCreditDegradationState,
    val paymentTruthOwner: String = "billing-platform",
    val balanceTruthOwner: String = "ai-capability-platform",
)
