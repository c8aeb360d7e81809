/*
 * Checks an accept or decline tap from an incoming-call notification against the call state held
 * by the repository, then performs the action with the current auth session. handle compares the
 * notification's expected ids, nonce, version and deadline with the stored call. If no session or
 * relationship space is available, it saves a PendingCallAction and reports DEFERRED. Otherwise it
 * calls accept or decline; on a 401 it refreshes the session once, rechecks account, session id,
 * space and deadline, and retries. Cancellation propagates, while any other error ends as FAILED.
 */
package com.pelvania.mobile.call

import com.pelvania.mobile.auth.NativeAuthApiException
import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import java.util.concurrent.CancellationException

/**
 * By default sessionRefresher returns null, so a 401 ends in FAILED, and pendingActionSaver does
 * nothing. A null currentRelationshipSpaceReader turns off every relationship-space check and the
 * space-based deferral.
 */
class IncomingCallNotificationActionHandler(
    private val repository: NativeCallRepository,
    private val currentSessionReader: () -> NativeAuthSessionSnapshot?,
    private val sessionRefresher: suspend (NativeAuthSessionSnapshot) -> NativeAuthSessionSnapshot? =
        { null },
    private val pendingActionSaver: (PendingCallAction) -> Unit = {},
    private val currentRelationshipSpaceReader: (() -> String?)? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // A null, blank or zero expected value skips that comparison, so a call with only action and
    // callSessionId is checked just for status, call id and the stored deadline.
    suspend fun handle(
        action: String,
        callSessionId: String?,
        expectedAccountId: String? = null,
        expectedSpaceId: String? = null,
        expectedActionNonce: String? = null,
        expectedCanonicalVersion: Long = 0,
        expectedActionDeadlineEpochMs: Long = 0,
        expectedAuthSessionId: String? = null,
    ): IncomingCallActionHandlingResult {
        // Normalizing means " Accept " is treated as "accept"; any other action fails before the
        // repository is read.
        val normalizedAction = action.trim().lowercase()
        if (normalizedAction != "accept" && normalizedAction != "decline") {
            return IncomingCallActionHandlingResult.FAILED
        }
        val incomingCall = repository.readState()
        val normalizedCallId = callSessionId.normalizeOptional()
        val now = clock()
        val normalizedExpectedAccountId = expectedAccountId.normalizeOptional()
        val normalizedExpectedSpaceId = expectedSpaceId.normalizeOptional()
        val normalizedExpectedActionNonce = expectedActionNonce.normalizeOptional()
        val normalizedExpectedAuthSessionId = expectedAuthSessionId.normalizeOptional()
        val nativeAccountId = incomingCall?.accountId.normalizeOptional()
        val nativeSpaceId = incomingCall?.spaceId.normalizeOptional()
        val nativeActionNonce = incomingCall?.actionNonce.normalizeOptional()
        val nativeCallId = incomingCall?.callSessionId.normalizeOptional()
        val nativeAuthSessionId = incomingCall?.authSessionId.normalizeOptional()
        // A positive notification deadline wins, otherwise the stored one is used. For example,
        // expected 0 with stored 5000 gives 5000, and if neither is positive the result is null
        // and the check below fails.
        val promptDeadline = expectedActionDeadlineEpochMs.takeIf { it > 0 }
            ?: incomingCall?.actionDeadlineEpochMs?.takeIf { it > 0 }
        // The notification must still match the native incoming call and be within its deadline.
        if (incomingCall?.status != "incoming" ||
            nativeCallId == null ||
            normalizedCallId != nativeCallId ||
            (normalizedExpectedAccountId != null && nativeAccountId != normalizedExpectedAccountId) ||
            (normalizedExpectedSpaceId != null && nativeSpaceId != normalizedExpectedSpaceId) ||
            (normalizedExpectedActionNonce != null &&
                nativeActionNonce != normalizedExpectedActionNonce) ||
            (normalizedExpectedAuthSessionId != null &&
                nativeAuthSessionId != normalizedExpectedAuthSessionId) ||
            (expectedCanonicalVersion > 0 &&
                incomingCall.canonicalVersion != expectedCanonicalVersion) ||
            (expectedActionDeadlineEpochMs > 0 &&
                expectedActionDeadlineEpochMs != incomingCall.actionDeadlineEpochMs) ||
            promptDeadline == null ||
            now >= promptDeadline
        ) {
            // The deadline is exclusive: with now 5000 and deadline 5000 the action is rejected. A
            // positive notification deadline must also equal the stored one exactly.
            return IncomingCallActionHandlingResult.FAILED
        }
        // The notification's space takes priority, so the stored space is only the fallback for
        // the relationship comparison.
        val currentSpaceId = normalizedExpectedSpaceId ?: nativeSpaceId
        val firstSession = currentSessionReader()
        // When a reader is configured but no space is known, the non-local return fails at once
        // without invoking the reader.
        val firstRelationshipSpaceId = currentRelationshipSpaceReader?.let { reader ->
            currentSpaceId ?: return IncomingCallActionHandlingResult.FAILED
            reader.invoke().normalizeOptional()
        }
        // A differing space fails, but a null reading does not fail here; it leads to deferral
        // just below.
        if (firstRelationshipSpaceId != null && firstRelationshipSpaceId != currentSpaceId) {
            return IncomingCallActionHandlingResult.FAILED
        }
        // Without a usable session or relationship space, store the action to be replayed later.
        if (firstSession == null ||
            normalizedCallId.isNullOrEmpty() ||
            (currentRelationshipSpaceReader != null && firstRelationshipSpaceId == null)
        ) {
            if (!normalizedCallId.isNullOrEmpty()) {
                // Each saved field prefers the notification's value and falls back to the stored
                // call. This lets the replay be fenced the same way this call would have been.
                pendingActionSaver(
                    PendingCallAction(
                        action = normalizedAction,
                        callSessionId = normalizedCallId,
                        recordedAtEpochMs = now,
                        accountId = normalizedExpectedAccountId ?: nativeAccountId,
                        spaceId = normalizedExpectedSpaceId ?: nativeSpaceId,
                        actionNonce = normalizedExpectedActionNonce ?: nativeActionNonce,
                        canonicalVersion = expectedCanonicalVersion.takeIf { it > 0 }
                            ?: incomingCall.canonicalVersion,
                        actionDeadlineEpochMs = promptDeadline,
                        authSessionId = normalizedExpectedAuthSessionId ?: nativeAuthSessionId,
                    ),
                )
                return IncomingCallActionHandlingResult.DEFERRED
            }
            return IncomingCallActionHandlingResult.FAILED
        }
        // The session's account must match whichever of the expected and stored accounts are set.
        // A null session account fails whenever either one is set.
        val firstAccountId = firstSession.accountId.normalizeOptional()
        if ((normalizedExpectedAccountId != null &&
                firstAccountId != normalizedExpectedAccountId) ||
            (nativeAccountId != null && firstAccountId != nativeAccountId)
        ) {
            return IncomingCallActionHandlingResult.FAILED
        }
        // Only the stored auth session id fences the session here; the notification's id is
        // instead passed to the repository as authSessionIdFence.
        if (nativeAuthSessionId != null &&
            firstSession.sessionId.normalizeOptional() != nativeAuthSessionId
        ) {
            return IncomingCallActionHandlingResult.FAILED
        }
        // canonicalVersion is forwarded as given, so 0 reaches the repository when the
        // notification carried no version.
        val firstAttempt = runCatchingPreservingCancellation {
            executeAction(
                session = firstSession,
                action = normalizedAction,
                callSessionId = normalizedCallId,
                canonicalVersion = expectedCanonicalVersion,
                authSessionIdFence = normalizedExpectedAuthSessionId,
            )
        }
        if (firstAttempt.isSuccess) return IncomingCallActionHandlingResult.HANDLED
        // Only an unauthorized response is retried, once, with a refreshed session.
        val error = firstAttempt.exceptionOrNull()
        // Any other exception type or status, including a 403 or a network error, fails without a
        // refresh.
        if (error !is NativeAuthApiException || error.statusCode != 401) {
            return IncomingCallActionHandlingResult.FAILED
        }
        // A refresher that throws and one that returns null both end in FAILED.
        val refreshed = runCatchingPreservingCancellation {
            sessionRefresher(firstSession)
        }.getOrNull() ?: return IncomingCallActionHandlingResult.FAILED
        val refreshedAccountId = refreshed.accountId.normalizeOptional()
        // The space is read again after the refresh. Unlike the first pass, a null reading now
        // fails instead of deferring, because it must equal currentSpaceId.
        val refreshedRelationshipSpaceId = currentRelationshipSpaceReader
            ?.invoke()
            ?.normalizeOptional()
        // The deadline is rechecked with a fresh clock reading, since the first request and the
        // refresh ran in between. The refreshed account must be present even when no account was
        // expected.
        if (clock() >= promptDeadline ||
            refreshedAccountId == null ||
            (normalizedExpectedAccountId != null &&
                refreshedAccountId != normalizedExpectedAccountId) ||
            (nativeAccountId != null && refreshedAccountId != nativeAccountId)
        ) {
            return IncomingCallActionHandlingResult.FAILED
        }
        if (nativeAuthSessionId != null &&
            refreshed.sessionId.normalizeOptional() != nativeAuthSessionId
        ) {
            return IncomingCallActionHandlingResult.FAILED
        }
        if (currentRelationshipSpaceReader != null &&
            refreshedRelationshipSpaceId != currentSpaceId
        ) {
            return IncomingCallActionHandlingResult.FAILED
        }
        // This is the only retry; any failure of it, including another 401, returns FAILED.
        val retryResult = runCatchingPreservingCancellation {
            executeAction(
                session = refreshed,
                action = normalizedAction,
                callSessionId = normalizedCallId,
                canonicalVersion = expectedCanonicalVersion,
                authSessionIdFence = normalizedExpectedAuthSessionId,
            )
        }
        return if (retryResult.isSuccess) {
            IncomingCallActionHandlingResult.HANDLED
        } else {
            IncomingCallActionHandlingResult.FAILED
        }
    }

    // handle only passes "accept" or "decline", so the else branch throws only if a new action is
    // let through its filter without a matching case here.
    private suspend fun executeAction(
        session: NativeAuthSessionSnapshot,
        action: String,
        callSessionId: String,
        canonicalVersion: Long,
        authSessionIdFence: String?,
    ) {
        when (action) {
            "accept" -> repository.accept(
                session,
                callSessionId,
                canonicalVersion,
                authSessionIdFence,
            )
            "decline" -> repository.decline(
                session,
                callSessionId,
                canonicalVersion,
                authSessionIdFence,
            )
            else -> error("unsupported call action")
        }
    }

    // Like runCatching, but rethrows cancellation instead of wrapping it.
    private suspend fun <T> runCatchingPreservingCancellation(
        block: suspend () -> T,
    ): Result<T> = try {
        Result.success(block())
    } catch (error: CancellationException) {
        // Without this rethrow, a cancelled coroutine would come back as a failed Result and be
        // reported as FAILED instead of stopping.
        throw error
    } catch (error: Throwable) {
        Result.failure(error)
    }

    private companion object {
        /**
         * Maps null, "" and "   " to null and " a " to "a", so blank values count as absent in
         * every comparison.
         */
        fun String?.normalizeOptional(): String? =
            this?.trim()?.takeUnless { it.isEmpty() }
    }
}
