/*
 * Outcome of a refresh failure: whether to clear the session, and an optional notice.
 */
package com.pelvania.mobile.auth

data class NativeAuthSessionRecoveryDecision(
    val shouldClearSession: Boolean,
    val noticeMessage: String? = null,
)
