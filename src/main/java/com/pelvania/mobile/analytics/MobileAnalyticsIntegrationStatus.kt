/*
 * Lists the states the analytics integration reports, from waiting for an account to active.
 */
package com.pelvania.mobile.analytics

enum class MobileAnalyticsIntegrationStatus {
    WAITING_FOR_ACCOUNT,
    ATTESTATION_UNAVAILABLE,
    CONSENT_DENIED,
    CONSENT_REVOKED,
    CONSENT_UNAVAILABLE,
    SESSION_UNAVAILABLE,
    ACTIVE,
}
