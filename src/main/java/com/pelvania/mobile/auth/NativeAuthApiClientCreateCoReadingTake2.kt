/*
 * Records a take for a co-reading session segment: it checks the numeric and media inputs, POSTs a
 * take body to the session's takes path, and parses the reply into a canonical take mutation
 * response. Every check runs before client.request, so bad input throws IllegalArgumentException
 * and no request is made. invoke copies the captured arguments through create and then runs the
 * body once without suspending.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pelvania.mobile.auth

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class NativeAuthApiClientCreateCoReadingTake2(
    private val offsetMs: Int,
    private val expectedRevision: Int,
    private val durationMs: Int?,
    private val idempotencyKey: String,
    private val client: NativeAuthApiClient,
    private val sessionId: String,
    private val segmentId: String,
    private val mediaKey: String?,
    private val captureLeaseToken: String?,
    private val session: NativeAuthSessionSnapshot,
    private val headers: Map<String, String>,
    completion: Continuation<NativeCoReadingCanonicalTakeMutationResponse>
): SuspendLambda(2, completion as Continuation<Any?>), Function2<CoroutineScope, Continuation<NativeCoReadingCanonicalTakeMutationResponse>, Any?> {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        result.getOrThrow()
        // Zero passes both this check and the next, but durationMs must be at least 1, so a null
        // or 0 duration throws.
        require(offsetMs >= 0) { "offsetMs must be non-negative" }
        require(expectedRevision >= 0) { "expectedRevision must be non-negative" }
        require(durationMs != null && durationMs > 0) { "durationMs must be positive" }
        // Normalized once so the body and the idempotency header carry the same key.
        val idempotencyKey = idempotencyKey.requireCoReadingIdempotencyKey()
        // A null mediaKey makes requireNotNull throw before the request is sent; its value is sent
        // as mediaUploadIntentId. captureLeaseToken may be null. The session id is trimmed and
        // path-encoded for the URL.
        return client.parser.parseCoReadingCanonicalTakeMutationResponse(
            client.request(
                path = "/co-reading/sessions/${client.encodePathSegment(sessionId.trim())}/takes",
                method = "POST",
                body = buildCoReadingTakeRequestBody(
                    segmentId = segmentId,
                    mediaUploadIntentId = requireNotNull(mediaKey),
                    durationMs = requireNotNull(durationMs),
                    offsetMs = offsetMs,
                    expectedRevision = expectedRevision,
                    captureLeaseToken = captureLeaseToken,
                    idempotencyKey = idempotencyKey,
                ),
                accessToken = session.accessToken,
                baseUrl = session.baseUrl,
                headers = headers + client.idempotencyHeaders(idempotencyKey),
            ),
        )
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = NativeAuthApiClientCreateCoReadingTake2(offsetMs, expectedRevision, durationMs, idempotencyKey, client, sessionId, segmentId, mediaKey, captureLeaseToken, session, headers, completion as Continuation<NativeCoReadingCanonicalTakeMutationResponse>)
        return continuation
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<NativeCoReadingCanonicalTakeMutationResponse>): Any? {
        return (create(p1, p2) as NativeAuthApiClientCreateCoReadingTake2).invokeSuspend(Result.success(Unit))
    }
}
