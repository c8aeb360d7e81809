/*
 * Holds one user's consent state for analytics, personalization and crash reporting, together with
 * a policy version and a revoked flag. Every flag defaults to false.
 */
package com.pelvania.mobile.analytics

/**
 * Mobile-side analytics consent state.
 */
data class MobileAnalyticsConsent(
    val analyticsGranted: Boolean = false,
    val personalizationGranted: Boolean = false,
    val crashGranted: Boolean = false,
    val policyVersion: String = "",
    val revoked: Boolean = false
) {
    companion object {
        /**
         * GRANTED turns on analytics only, while personalization and crash stay false.
         */
        val GRANTED: MobileAnalyticsConsent = MobileAnalyticsConsent(analyticsGranted = true)
        val DENIED: MobileAnalyticsConsent = MobileAnalyticsConsent(analyticsGranted = false)
        val REVOKED: MobileAnalyticsConsent = MobileAnalyticsConsent(analyticsGranted = false, revoked = true)

        /**
         * Returns the shared DENIED instance, which is equal to a default-constructed value.
         */
        fun deniedByDefault(): MobileAnalyticsConsent = DENIED
    }
}
