/*
 * Creates a relationship invitation on the relationship BFF. It normalizes and checks the
 * relationship type and label, POSTs them as JSON, and parses the reply. The base URL, path and
 * TLS authority host all come from the client's relationship BFF helpers; the session supplies
 * only the access token. invoke copies the arguments through create and runs the body once,
 * returning the parsed response without suspending.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pelvania.mobile.auth

import java.util.UUID
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class NativeAuthApiClientCreateRelationshipInvitation2(
    private val relationshipType: String,
    private val relationshipLabel: String?,
    private val client: NativeAuthApiClient,
    private val session: NativeAuthSessionSnapshot,
    private val idempotencyKey: String?,
    completion: Continuation<NativeRelationshipInvitationCreateResponse>
): SuspendLambda(2, completion as Continuation<Any?>), Function2<CoroutineScope, Continuation<NativeRelationshipInvitationCreateResponse>, Any?> {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        result.getOrThrow()
        // Case and surrounding spaces are ignored, so " Best_Friend " becomes "best_friend" and
        // passes the set check below.
        val relationshipType = relationshipType.trim().lowercase()
        // A label that is blank after trimming counts as absent, so type "other" with a label of "
        // " fails the next requirement.
        val relationshipLabel = relationshipLabel?.trim()?.takeIf { it.isNotEmpty() }
        require(relationshipType in setOf("couple", "best_friend", "close_friend", "other")) { "Unsupported relationship type" }
        if (relationshipType == "other") {
            require(relationshipLabel != null) { "relationshipLabel is required for other relationships" }
        }
        // The limit counts String.length, so "abcdefg" (7) throws while "abcdef" (6) passes. It
        // applies to any type that carries a label.
        relationshipLabel?.let { label ->
            require(label.length <= 6) { "relationshipLabel must be at most 6 characters" }
        }
        // When the idempotency key is null or blank, a new UUID-based key is made on every call,
        // so such calls never share a key.
        return client.parser.parseRelationshipInvitationCreateResponse(
            client.request(
                path = client.relationshipBffPath("/relationships/invitations"),
                method = "POST",
                body = client.jsonObject(
                    "relationshipType" to client.jsonString(relationshipType),
                    "relationshipLabel" to relationshipLabel?.let(client::jsonString),
                ),
                accessToken = session.accessToken,
                baseUrl = client.requireRelationshipBffBaseUrl(),
                // Falls back to a generated key when none was supplied.
                headers = client.idempotencyHeaders(idempotencyKey?.trim()?.takeIf { it.isNotEmpty() }
                    ?: "relationship-code-${UUID.randomUUID()}"),
                tlsAuthorityHost = client.relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = NativeAuthApiClientCreateRelationshipInvitation2(relationshipType, relationshipLabel, client, session, idempotencyKey, completion as Continuation<NativeRelationshipInvitationCreateResponse>)
        return continuation
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<NativeRelationshipInvitationCreateResponse>): Any? {
        return (create(p1, p2) as NativeAuthApiClientCreateRelationshipInvitation2).invokeSuspend(Result.success(Unit))
    }
}
