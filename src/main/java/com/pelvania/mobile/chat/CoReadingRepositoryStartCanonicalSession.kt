/*
 * Creates a co-reading session through the canonical create call if one is set, otherwise through
 * the legacy create call, then hydrates it by fetching the session content. It checks that the
 * hydrated session has the same id, mode and callSessionId as the created one. It then maps the
 * session for presentation and stores it with its card before returning it. If any step after
 * creation throws, recovery runs on the created payload and the original error is rethrown.
 */
package com.pelvania.mobile.chat

import com.pelvania.mobile.auth.NativeAuthSessionSnapshot
import com.pelvania.mobile.auth.NativeCoReadingCanonicalSessionMutationResponse
import com.pelvania.mobile.auth.NativeCoReadingSession
import com.pelvania.mobile.auth.nativeSessionScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// extracted from CoReadingRepository
internal suspend fun CoReadingRepository.startCanonicalSessionOperation(
    snapshot: NativeAuthSessionSnapshot,
    expectedAuthScopeKey: String?,
    idempotencyIdentity: String,
    normalizedDraftId: String,
    requestedMode: String,
    spaceIdHint: String?,
    idempotencyKeyFactory: (() -> String)?,
): NativeCoReadingSession {
        // A null expected scope key skips this check. Otherwise a mismatch with the snapshot's
        // current scope throws IllegalStateException before anything is created.
        check(expectedAuthScopeKey == null || snapshot.nativeSessionScope().stableKey == expectedAuthScopeKey) {
            "当前登录状态已变化，请重新操作。"
        }
        // For example, account "a1" with identity " d7 " gives "a1|d7". Surrounding whitespace in
        // the identity therefore does not change the key scope.
        val scopeKey = "${snapshot.accountId}|${idempotencyIdentity.trim()}"
        // Prefer the canonical create call; fall back to the legacy call when it is absent or yields nothing.
        val devicePayload = createSessionCanonicalCall?.let { canonicalCreateSession ->
            val idempotencyKey = idempotencyKeyFactory
                ?: { deterministicCoReadingIdempotencyKey("create-session", scopeKey) }
            // Without a caller factory, keys come from deterministicCoReadingIdempotencyKey over
            // "create-session" and scopeKey rather than from a random value.
            val canonicalCreate: suspend (String) -> NativeCoReadingCanonicalSessionMutationResponse = { key ->
                canonicalCreateSession(snapshot, normalizedDraftId, requestedMode, key)
            }
            withStableCoReadingIdempotencyKey(
                operation = "create-session",
                identity = scopeKey,
                idempotencyKeyFactory = idempotencyKey,
                call = canonicalCreate,
            )
        } ?: createSessionCall(snapshot, normalizedDraftId, requestedMode)
        // Only hydration, mapping and caching are inside the try. A failure while creating has no
        // payload to recover and propagates directly.
        return try {
            val content = getSessionContentCall(
                snapshot,
                devicePayload.session.id,
            )
            require(content.session.id == devicePayload.session.id) {
                "Canonical co-reading hydration returned a different session."
            }
            require(content.session.mode == devicePayload.session.mode) {
                "Canonical co-reading hydration changed the session mode."
            }
            require(content.session.callSessionId == devicePayload.session.callSessionId) {
                "Canonical co-reading hydration changed the linked callSessionId."
            }
            // A null or whitespace-only spaceIdHint trims to empty and is dropped, so the created
            // card's spaceId is used instead.
            val presentationHint = canonicalPresentationHint(
                canonicalSession = content.session,
                actorAccountId = snapshot.accountId,
                spaceId = spaceIdHint?.trim()?.takeIf { value -> value.isNotEmpty() }
                    ?: devicePayload.card?.spaceId,
                mode = requestedMode,
            )
            val mappedSession = mapCanonicalSession(
                canonicalSession = content.session,
                content = content.content,
                previous = presentationHint,
            )
            rememberSession(
                authSession = snapshot,
                presentationSession = mappedSession,
                canonicalSession = content.session,
                content = content.content,
                canonicalCard = devicePayload.card,
            )
            mappedSession
        } catch (throwable: Throwable) {
            // NonCancellable lets recovery complete even when the failure is a coroutine
            // cancellation.
            withContext(NonCancellable) {
                recoverCanonicalSession(canonicalSession = devicePayload, snapshot = snapshot)
            }
            throw throwable
        }
    }
