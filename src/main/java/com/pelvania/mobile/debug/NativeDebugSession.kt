/*
 * Holds the fixed identity, token and provider values of a local debug session. In this build,
 * creating a session throws, and both public checks answer false.
 */
package com.pelvania.mobile.debug

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot

object NativeDebugSession {
    const val ACCOUNT_ID: String = "debug-primary-account"
    const val PARTNER_ACCOUNT_ID: String = "debug-partner-account"
    const val PARTNER_DISPLAY_NAME: String = "调试伴侣"
    const val PARTNER_RELATIONSHIP_LABEL: String = "情侣"
    const val PARTNER_RELATIONSHIP_TYPE: String = "couple"
    const val ACCESS_TOKEN: String = "debug-local-access-token"
    const val REFRESH_TOKEN: String = "debug-local-refresh-token"
    const val AUTH_PROVIDER: String = "pelvania_debug"

    // Release builds never create a local debug session.
    @Suppress("UNUSED_PARAMETER")
    fun create(baseUrl: String, endpointId: String): NativeAuthSessionSnapshot {
        // error throws IllegalStateException, so every call to create fails whatever its
        // arguments.
        error("The local debug session is only available in Debug builds.")
    }

    /**
     * Matches on provider and account id alone; a null session makes both comparisons false.
     */
    internal fun isDebugSessionRecord(session: NativeAuthSessionSnapshot?): Boolean {
        return session?.authProvider == AUTH_PROVIDER &&
            session?.accountId == ACCOUNT_ID
    }

    @Suppress("UNUSED_PARAMETER")
    fun isDebugSession(session: NativeAuthSessionSnapshot?): Boolean {
        // Returns false even for a record that isDebugSessionRecord would match.
        return false
    }

    @Suppress("UNUSED_PARAMETER")
    fun isDebugAccessToken(accessToken: String?): Boolean {
        return false
    }
}
