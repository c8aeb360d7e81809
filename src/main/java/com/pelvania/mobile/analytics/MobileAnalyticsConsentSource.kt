/*
 * Single-method source of the current consent for a session, which can be written as a lambda.
 */
package com.pelvania.mobile.analytics

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

fun interface MobileAnalyticsConsentSource {
    fun current(session: NativeAuthSessionSnapshot): MobileAnalyticsConsent
}
