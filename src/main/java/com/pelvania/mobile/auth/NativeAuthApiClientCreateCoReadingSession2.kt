/*
 * Creates a co-reading session for a card by POSTing to that card's sessions path, then parses the
 * reply into a canonical session mutation response. invoke makes a fresh copy through create and
 * runs invokeSuspend on it once. The body never suspends, so the parsed response is returned
 * directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pelvania.mobile.auth

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class NativeAuthApiClientCreateCoReadingSession2(
    private val idempotencyKey: String,
    private val client: NativeAuthApiClient,
    private val cardId: String,
    private val mode: String,
    private val session: NativeAuthSessionSnapshot,
    private val headers: Map<String, String>,
    completion: Continuation<NativeCoReadingCanonicalSessionMutationResponse>
): SuspendLambda(2, completion as Continuation<Any?>), Function2<CoroutineScope, Continuation<NativeCoReadingCanonicalSessionMutationResponse>, Any?> {
    /**
     * Never reassigned in this class, so it stays 0 and the guard in invokeSuspend passes on every
     * run.
     */
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        result.getOrThrow()
        // The checked key, not the raw field, goes into both the body and the header, so the two
        // always agree.
        val idempotencyKey = idempotencyKey.requireCoReadingIdempotencyKey()
        // The card id is trimmed and path-encoded before it enters the URL; the base URL and
        // access token both come from the session snapshot.
        return client.parser.parseCoReadingCanonicalSessionMutationResponse(
            client.request(
                path = "/co-reading/cards/${client.encodePathSegment(cardId.trim())}/sessions",
                method = "POST",
                body = buildCoReadingSessionRequestBody(
                    mode = mode,
                    idempotencyKey = idempotencyKey,
                ),
                accessToken = session.accessToken,
                baseUrl = session.baseUrl,
                headers = headers + client.idempotencyHeaders(idempotencyKey),
            ),
        )
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = NativeAuthApiClientCreateCoReadingSession2(idempotencyKey, client, cardId, mode, session, headers, completion as Continuation<NativeCoReadingCanonicalSessionMutationResponse>)
        return continuation
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<NativeCoReadingCanonicalSessionMutationResponse>): Any? {
        return (create(p1, p2) as NativeAuthApiClientCreateCoReadingSession2).invokeSuspend(Result.success(Unit))
    }
}
