/*
 * Runs an authenticated operation with the stored session and, on HTTP 401, either retries with
 * credentials that already replaced it in the store, refreshes the session and retries, or reports
 * the session as expired. withSessionRefreshRetry is the entry point, retryWithSession and
 * refreshAndRetry are its retry paths, and refreshAndRetry chains refreshSessionAfterUnauthorized,
 * persistRefreshedSessionIfCurrent and requireCurrentSessionGeneration in that order. The store is
 * reached only through currentSessionReader and sessionSaver, and it is re-read after each failed
 * attempt and after a refresh. Each re-read must still pass matchesSessionGeneration against the
 * expected session, or the call fails with missingSessionMessage. Sessions whose authProvider is
 * "platform_native_account" are never refreshed, and one call runs the operation at most three
 * times.
 */
package com.pelvania.mobile.auth

internal suspend fun <T> withSessionRefreshRetry(
    currentSessionReader: () -> NativeAuthSessionSnapshot?,
    sessionSaver: (NativeAuthSessionSnapshot) -> Unit = {},
    sessionInvalidated: ((String) -> Unit)? = null,
    refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    missingSessionMessage: String,
    refreshStaleSessionWhenCurrentMissing: Boolean = false,
    operation: suspend (session: NativeAuthSessionSnapshot) -> T,
): T {
    // checkNotNull throws IllegalStateException carrying missingSessionMessage when nothing is
    // stored.
    val initialSession = checkNotNull(currentSessionReader()) { missingSessionMessage }
    // With fallbackSession null and allowMissing false, this re-reads the store. It fails if the
    // store is now empty or holds another generation, and otherwise returns that fresh read, so
    // the operation gets the latest credentials rather than initialSession.
    val invocationSession = requireCurrentSessionGeneration(
        currentSessionReader = currentSessionReader,
        expectedSession = initialSession,
        preferredSession = initialSession,
        fallbackSession = null,
        missingSessionMessage = missingSessionMessage,
        allowMissing = false,
    )
    return try {
        operation(invocationSession)
    } catch (error: NativeAuthApiException) {
        // Only a 401 starts recovery; other API statuses and every other exception type propagate
        // unchanged.
        if (error.statusCode != 401) throw error
        val latestSession = currentSessionReader()
        if (latestSession != null) {
            check(latestSession.matchesSessionGeneration(invocationSession)) { missingSessionMessage }
            // Different credentials mean the store changed while the operation ran, so the stored
            // session is tried first without spending a refresh.
            if (!latestSession.hasSameSessionCredentials(invocationSession)) {
                retryWithSession(
                    session = latestSession,
                    currentSessionReader = currentSessionReader,
                    sessionSaver = sessionSaver,
                    sessionInvalidated = sessionInvalidated,
                    refreshSessionCall = refreshSessionCall,
                    missingSessionMessage = missingSessionMessage,
                    allowMissing = refreshStaleSessionWhenCurrentMissing,
                    operation = operation,
                )
            } else if (invocationSession.authProvider == "platform_native_account") {
                val message = "登录状态已失效，请重新登录。"
                // The callback is optional; the expired exception is thrown whether or not it is
                // set.
                sessionInvalidated?.invoke(message)
                throw NativeAuthSessionExpiredException(message, error)
            } else {
                // Same credentials mean the rejected session is still current, so it is refreshed
                // with latestSession as the source.
                refreshAndRetry(
                    expectedSession = invocationSession,
                    refreshSourceSession = latestSession,
                    currentSessionReader = currentSessionReader,
                    sessionSaver = sessionSaver,
                    sessionInvalidated = sessionInvalidated,
                    refreshSessionCall = refreshSessionCall,
                    missingSessionMessage = missingSessionMessage,
                    allowMissing = refreshStaleSessionWhenCurrentMissing,
                    operation = operation,
                )
            }
        } else if (
            invocationSession.authProvider == "platform_native_account" ||
            !refreshStaleSessionWhenCurrentMissing
        ) {
            // With the store empty after the 401, recovery is only tried when the flag is set and
            // the provider is not "platform_native_account".
            throw IllegalStateException(missingSessionMessage)
        } else {
            // allowMissing is forced to true so the later store checks accept the empty store
            // instead of failing.
            refreshAndRetry(
                expectedSession = invocationSession,
                refreshSourceSession = invocationSession,
                currentSessionReader = currentSessionReader,
                sessionSaver = sessionSaver,
                sessionInvalidated = sessionInvalidated,
                refreshSessionCall = refreshSessionCall,
                missingSessionMessage = missingSessionMessage,
                allowMissing = true,
                operation = operation,
            )
        }
    }
}

/**
 * Second attempt with credentials read from the store. A further 401 leads to at most one refresh,
 * and refreshAndRetry does not guard its own operation call, so a third 401 propagates.
 */
private suspend fun <T> retryWithSession(
    session: NativeAuthSessionSnapshot,
    currentSessionReader: () -> NativeAuthSessionSnapshot?,
    sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    sessionInvalidated: ((String) -> Unit)?,
    refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    missingSessionMessage: String,
    allowMissing: Boolean,
    operation: suspend (session: NativeAuthSessionSnapshot) -> T,
): T {
    return try {
        operation(session)
    } catch (error: NativeAuthApiException) {
        if (error.statusCode != 401) throw error
        val latestSession = currentSessionReader()
        if (latestSession == null) {
            if (session.authProvider != "platform_native_account" && allowMissing) {
                refreshAndRetry(
                    expectedSession = session,
                    refreshSourceSession = session,
                    currentSessionReader = currentSessionReader,
                    sessionSaver = sessionSaver,
                    sessionInvalidated = sessionInvalidated,
                    refreshSessionCall = refreshSessionCall,
                    missingSessionMessage = missingSessionMessage,
                    allowMissing = true,
                    operation = operation,
                )
            } else {
                throw IllegalStateException(missingSessionMessage)
            }
        } else {
            check(latestSession.matchesSessionGeneration(session)) { missingSessionMessage }
            if (session.authProvider == "platform_native_account") {
                // For this provider, credentials that changed again between attempts fail here
                // with IllegalStateException instead of reporting expiry.
                check(latestSession.hasSameSessionCredentials(session)) { missingSessionMessage }
                val message = "登录状态已失效，请重新登录。"
                sessionInvalidated?.invoke(message)
                throw NativeAuthSessionExpiredException(message, error)
            }
            // The refresh source is the latest stored session, while session still defines the
            // expected generation.
            refreshAndRetry(
                expectedSession = session,
                refreshSourceSession = latestSession,
                currentSessionReader = currentSessionReader,
                sessionSaver = sessionSaver,
                sessionInvalidated = sessionInvalidated,
                refreshSessionCall = refreshSessionCall,
                missingSessionMessage = missingSessionMessage,
                allowMissing = allowMissing,
                operation = operation,
            )
        }
    }
}

/**
 * refreshSourceSession is sent to refreshSessionCall and names the credentials the save is allowed
 * to replace; expectedSession only fixes the generation every read must match.
 */
private suspend fun <T> refreshAndRetry(
    expectedSession: NativeAuthSessionSnapshot,
    refreshSourceSession: NativeAuthSessionSnapshot,
    currentSessionReader: () -> NativeAuthSessionSnapshot?,
    sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    sessionInvalidated: ((String) -> Unit)?,
    refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    missingSessionMessage: String,
    allowMissing: Boolean,
    operation: suspend (session: NativeAuthSessionSnapshot) -> T,
): T {
    val refreshedSession = refreshSessionAfterUnauthorized(
        session = refreshSourceSession,
        sessionInvalidated = sessionInvalidated,
        refreshSessionCall = refreshSessionCall,
        missingSessionMessage = missingSessionMessage,
    )
    val selectedSession = persistRefreshedSessionIfCurrent(
        expectedSession = expectedSession,
        refreshSourceSession = refreshSourceSession,
        refreshedSession = refreshedSession,
        currentSessionReader = currentSessionReader,
        sessionSaver = sessionSaver,
        missingSessionMessage = missingSessionMessage,
        allowMissing = allowMissing,
    )
    val currentSession = requireCurrentSessionGeneration(
        currentSessionReader = currentSessionReader,
        expectedSession = expectedSession,
        preferredSession = selectedSession,
        fallbackSession = refreshSourceSession,
        missingSessionMessage = missingSessionMessage,
        allowMissing = allowMissing,
    )
    // Not wrapped in try, so a 401 after a refresh reaches the caller.
    return operation(currentSession)
}

private fun persistRefreshedSessionIfCurrent(
    expectedSession: NativeAuthSessionSnapshot,
    refreshSourceSession: NativeAuthSessionSnapshot,
    refreshedSession: NativeAuthSessionSnapshot,
    currentSessionReader: () -> NativeAuthSessionSnapshot?,
    sessionSaver: (NativeAuthSessionSnapshot) -> Unit,
    missingSessionMessage: String,
    allowMissing: Boolean,
): NativeAuthSessionSnapshot {
    // The reads, the save and the read-back all run inside the block given to
    // withExclusiveStoreAccess. The result is whichever session the operation should use next,
    // which is not always the one just refreshed.
    return NativeAuthSessionStore.withExclusiveStoreAccess {
        // A refresh that returns a session of another generation is rejected before anything is
        // written.
        check(refreshedSession.matchesSessionGeneration(expectedSession)) {
            missingSessionMessage
        }
        val latestSession = currentSessionReader()
        if (latestSession == null) {
            check(allowMissing) { missingSessionMessage }
        } else {
            check(latestSession.matchesSessionGeneration(expectedSession)) { missingSessionMessage }
            // Another writer already replaced the credentials; keep its session instead of overwriting it.
            if (!latestSession.hasSameSessionCredentials(refreshSourceSession)) {
                return@withExclusiveStoreAccess latestSession
            }
        }
        // Reached when the store is empty (allowed) or still holds the source credentials.
        sessionSaver(refreshedSession)
        // The store is read back because the saved value cannot be assumed to be what sessionSaver
        // left there.
        val persistedSession = currentSessionReader()
        when {
            persistedSession == null -> {
                check(allowMissing) { missingSessionMessage }
                refreshedSession
            }

            !persistedSession.matchesSessionGeneration(expectedSession) -> {
                throw IllegalStateException(missingSessionMessage)
            }

            // Example: source token A refreshed to B. A read-back of B returns the stored copy. A
            // read-back still showing A returns the refreshed B. Any other token C is returned as
            // stored.
            persistedSession.hasSameSessionCredentials(refreshedSession) -> {
                persistedSession
            }

            persistedSession.hasSameSessionCredentials(refreshSourceSession) -> {
                refreshedSession
            }

            else -> persistedSession
        }
    }
}

private fun requireCurrentSessionGeneration(
    currentSessionReader: () -> NativeAuthSessionSnapshot?,
    expectedSession: NativeAuthSessionSnapshot,
    preferredSession: NativeAuthSessionSnapshot,
    fallbackSession: NativeAuthSessionSnapshot?,
    missingSessionMessage: String,
    allowMissing: Boolean,
): NativeAuthSessionSnapshot {
    // Final check before the retry. An empty store returns preferredSession only when allowMissing
    // permits it.
    val currentSession = currentSessionReader()
    if (currentSession == null) {
        check(allowMissing) { missingSessionMessage }
        return preferredSession
    }
    check(currentSession.matchesSessionGeneration(expectedSession)) {
        missingSessionMessage
    }
    // Example: fallback holds A and preferred holds B. A store showing B or C returns the store's
    // session. A store still showing A returns B, so stale credentials are never retried.
    return when {
        currentSession.hasSameSessionCredentials(preferredSession) ||
            fallbackSession == null ||
            !currentSession.hasSameSessionCredentials(fallbackSession) -> currentSession
        else -> preferredSession
    }
}

private suspend fun refreshSessionAfterUnauthorized(
    session: NativeAuthSessionSnapshot,
    sessionInvalidated: ((String) -> Unit)?,
    refreshSessionCall: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot,
    missingSessionMessage: String,
): NativeAuthSessionSnapshot {
    return try {
        // Every Throwable from refreshSessionCall is handed to NativeAuthSessionRecoveryPolicy to
        // decide between expiry and rethrowing.
        refreshSessionCall(session)
    } catch (error: Throwable) {
        val decision = NativeAuthSessionRecoveryPolicy.resolveRefreshFailure(error)
        // Clearing also requires a callback. Without sessionInvalidated, the original error is
        // rethrown even when the policy asks to clear.
        if (decision.shouldClearSession && sessionInvalidated != null) {
            // noticeMessage falls back to missingSessionMessage, and the same text goes to both
            // the callback and the exception.
            sessionInvalidated(decision.noticeMessage ?: missingSessionMessage)
            throw NativeAuthSessionExpiredException(decision.noticeMessage ?: missingSessionMessage, error)
        } else {
            throw error
        }
    }
}
