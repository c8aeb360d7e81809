/*
 * Classifies auth failures and idle time to decide when a stored native session must be discarded.
 * resolveRefreshFailure turns that classification into a decision and attaches the expired notice
 * only when the session is cleared.
 */
package com.pelvania.mobile.auth

import com.pelvania.mobile.json.SimpleJsonObject

object NativeAuthSessionRecoveryPolicy {
    /**
     * Server codes treated as permanent invalidation, matched case-sensitively.
     */
    private val definitiveInvalidationCodes = setOf(
        "ACCOUNT_SESSION_REFRESH_INVALID",
        "ACCOUNT_LIFECYCLE_BLOCKED",
        "ACCOUNT_OPERATION_FORBIDDEN",
        "account_not_found",
    )

    const val EXPIRED_SESSION_NOTICE = "登录状态已失效，请重新登录。"

    /**
     * Idle timeout for the native session: one week since the app was last
     * opened.
     */
    const val SESSION_IDLE_TIMEOUT_MS: Long = 7L * 24L * 60L * 60L * 1000L

    fun shouldAttemptAutomaticRefresh(
        session: NativeAuthSessionSnapshot,
    ): Boolean {
        // Sessions from the platform_native_account provider are never auto-refreshed, whatever
        // supportsRefresh says.
        return session.authProvider != "platform_native_account" && session.supportsRefresh
    }

    fun resolveRefreshFailure(error: Throwable): NativeAuthSessionRecoveryDecision {
        return if (shouldClearSessionForAuthFailure(error)) {
            NativeAuthSessionRecoveryDecision(
                shouldClearSession = true,
                noticeMessage = EXPIRED_SESSION_NOTICE,
            )
        } else {
            NativeAuthSessionRecoveryDecision(shouldClearSession = false)
        }
    }

    fun shouldClearSessionForAuthFailure(error: Throwable): Boolean {
        if (error is NativeAuthSessionExpiredException) {
            return true
        }
        if (error is NativeProductProfileWriteException) {
            // Unwraps a profile write failure and classifies the error it wraps.
            return shouldClearSessionForAuthFailure(error.originalError)
        }
        // Any other exception type keeps the session.
        val authException = error as? NativeAuthApiException ?: return false
        // An HTTP 401 clears the session whatever its code; otherwise the code must be in the set.
        return authException.statusCode == 401 ||
            responseCode(authException) in definitiveInvalidationCodes
    }

    private fun responseCode(exception: NativeAuthApiException): String? {
        // An explicit non-blank code wins; otherwise the code field of the raw JSON body is read,
        // and malformed JSON yields null.
        exception.code?.trim()?.takeIf(String::isNotEmpty)?.let { return it }
        val rawJson = exception.rawJson.trim()
        if (rawJson.isEmpty()) {
            return null
        }
        return runCatching { SimpleJsonObject.parse(rawJson).string("code") }.getOrNull()
    }

    fun isPastIdleTimeout(
        lastOpenedAtEpochMs: Long,
        nowEpochMs: Long = System.currentTimeMillis(),
    ): Boolean {
        // A zero or negative timestamp is treated as unknown and never times out.
        if (lastOpenedAtEpochMs <= 0L) {
            return false
        }
        // The comparison is strictly greater, so exactly seven days of idle time is still valid.
        return nowEpochMs - lastOpenedAtEpochMs > SESSION_IDLE_TIMEOUT_MS
    }
}
