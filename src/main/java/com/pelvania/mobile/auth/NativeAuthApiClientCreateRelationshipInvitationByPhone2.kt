/*
 * Sends a phone-targeted relationship invitation. It checks the relationship type and label,
 * reduces the phone input to a mainland China mobile number, POSTs it with mode "phone" to the
 * invitations path on the relationship BFF, and repackages the create response as a claim
 * response. Every check throws IllegalArgumentException before client.request runs. invoke copies
 * the arguments through create and runs the body once.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pelvania.mobile.auth

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class NativeAuthApiClientCreateRelationshipInvitationByPhone2(
    private val relationshipType: String,
    private val relationshipLabel: String?,
    private val phoneNumber: String,
    private val client: NativeAuthApiClient,
    private val session: NativeAuthSessionSnapshot,
    private val idempotencyKey: String?,
    completion: Continuation<NativeRelationshipInvitationClaimResponse>
): SuspendLambda(2, completion as Continuation<Any?>), Function2<CoroutineScope, Continuation<NativeRelationshipInvitationClaimResponse>, Any?> {
    /**
     * Stays 0 in this class, so the state guard in invokeSuspend never trips here.
     */
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        result.getOrThrow()
        val relationshipType = relationshipType.trim().lowercase()
        val relationshipLabel = relationshipLabel?.trim()?.takeIf { it.isNotEmpty() }
        require(relationshipType in setOf("couple", "best_friend", "close_friend", "other")) { "Unsupported relationship type" }
        if (relationshipType == "other") {
            require(relationshipLabel != null) { "relationshipLabel is required for other relationships" }
        }
        relationshipLabel?.let { label ->
            require(label.length <= 6) { "relationshipLabel must be at most 6 characters" }
        }
        // Every non-digit is dropped, so "+86 138-0000-0000" becomes "8613800000000" (13 digits).
        val digits = buildString {
            phoneNumber.forEach { char ->
                if (char.isDigit()) {
                    append(char)
                }
            }
        }
        // Accepts 11 local digits or 13 digits carrying the 86 country code.
        val local = if (digits.length == 13 && digits.startsWith("86")) {
            // For the 13-digit example this gives "13800000000". Any other length, or 13 digits
            // not starting with 86, leaves local empty, so the regex below fails.
            digits.drop(2)
        } else if (digits.length == 11) {
            digits
        } else {
            ""
        }
        // The local part must be 11 digits starting with 1; it is sent as "+86" followed by those
        // digits.
        require("^1\\d{10}$".toRegex().matches(local)) { "targetPhone must be a valid China phone number" }
        // A LinkedHashMap keeps the fields in insertion order before they are spread into
        // jsonObject. The idempotency key is passed on as given, with no trimming or generated
        // fallback.
        val response = client.parser.parseRelationshipInvitationCreateResponse(
            client.request(
                path = client.relationshipBffPath("/relationships/invitations"),
                method = "POST",
                body = linkedMapOf<String, String?>(
                    "mode" to client.jsonString("phone"),
                    "targetPhone" to client.jsonString("+86$local"),
                    "relationshipType" to client.jsonString(relationshipType),
                    "relationshipLabel" to relationshipLabel?.let(client::jsonString),
                ).let { values -> client.jsonObject(*values.entries.map { entry -> entry.toPair() }.toTypedArray()) },
                accessToken = session.accessToken,
                baseUrl = client.requireRelationshipBffBaseUrl(),
                headers = client.idempotencyHeaders(idempotencyKey),
                tlsAuthorityHost = client.relationshipBffAuthorityHostProvider(),
            )
        )
        // Only schemaVersion, invitation and idempotency are copied from the create response into
        // the returned claim response.
        return NativeRelationshipInvitationClaimResponse(
            schemaVersion = response.schemaVersion,
            invitation = response.invitation,
            idempotency = response.idempotency,
        )
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = NativeAuthApiClientCreateRelationshipInvitationByPhone2(relationshipType, relationshipLabel, phoneNumber, client, session, idempotencyKey, completion as Continuation<NativeRelationshipInvitationClaimResponse>)
        return continuation
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<NativeRelationshipInvitationClaimResponse>): Any? {
        return (create(p1, p2) as NativeAuthApiClientCreateRelationshipInvitationByPhone2).invokeSuspend(Result.success(Unit))
    }
}
