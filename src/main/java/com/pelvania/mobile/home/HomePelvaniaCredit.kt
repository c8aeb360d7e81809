/*
 * Maps a credit snapshot's status to one feature's availability: an available status enables every
 * feature, while an exhausted or unknown status applies a rule chosen per feature.
 */
package com.pelvania.mobile.home

fun HomePelvaniaCreditSnapshot.deriveFeatureState(feature: HomePelvaniaCreditFeature): HomePelvaniaCreditFeatureState {
    return when (creditStatus) {
        HomePelvaniaCreditStatus.AVAILABLE -> HomePelvaniaCreditFeatureState(
            feature = feature,
            availability = HomePelvaniaCreditFeatureAvailability.AVAILABLE,
            degradationState = HomePelvaniaCreditDegradationState.NONE,
        )
        // Unknown status is handled exactly like exhausted, so missing credit data never leaves
        // either feature fully available.
        HomePelvaniaCreditStatus.EXHAUSTED,
        HomePelvaniaCreditStatus.UNKNOWN -> when (feature) {
            HomePelvaniaCreditFeature.SMART_PRIVATE_CHAT -> HomePelvaniaCreditFeatureState(
                feature = feature,
                availability = HomePelvaniaCreditFeatureAvailability.DISABLED,
                degradationState = HomePelvaniaCreditDegradationState.CREDIT_REQUIRED_FEATURE_DISABLED,
            )
            // Relationship memory stays usable in a degraded form, where smart private chat is
            // switched off.
            HomePelvaniaCreditFeature.RELATIONSHIP_MEMORY -> HomePelvaniaCreditFeatureState(
                feature = feature,
                availability = HomePelvaniaCreditFeatureAvailability.DEGRADED,
                degradationState = HomePelvaniaCreditDegradationState.PRODUCT_DECIDED_DEGRADED,
            )
        }
    }
}
