/*
 * Turns a login session snapshot or a password-login result into the string fields sent with
 * diagnostics events.
 */
@file:JvmName("AuthFlowDiagnosticsKt")

package com.pelvania.mobile.auth

internal fun authFlowSessionFields(session: NativeAuthSessionSnapshot): Map<String, String> =
    buildMap {
        put("stage", session.authStage.wireValue)
        // The profile_status key is added only when the snapshot's status is non-null.
        session.productProfileStatus?.wireValue?.let { put("profile_status", it) }
        put("provider", session.authProvider)
    }

/**
 * An MFA result has no session, so it yields only stage mfa_required.
 */
internal fun authFlowResultFields(result: NativePasswordLoginResult): Map<String, String> =
    when (result) {
        is NativePasswordLoginResult.Session -> authFlowSessionFields(result.session)
        is NativePasswordLoginResult.RequiresMfa -> mapOf("stage" to "mfa_required")
    }
