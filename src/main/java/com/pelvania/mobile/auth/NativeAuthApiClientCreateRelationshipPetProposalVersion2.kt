/*
 * Posts a new proposal version for a relationship pet binding setup. It checks the formation mode
 * and the optional recovery choice, then sends a JSON body with the trimmed core identity and an
 * optional recovery object, and parses the reply into a proposal version. The request goes to the
 * setup's proposal-versions path on the relationship BFF, and the session supplies only the access
 * token. All validation happens before client.request, and invoke runs the body once on a fresh
 * copy made by create.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.pelvania.mobile.auth

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class NativeAuthApiClientCreateRelationshipPetProposalVersion2(
    private val formationMode: String,
    private val recoveryManifestRevision: String?,
    private val recoveryChoice: String?,
    private val client: NativeAuthApiClient,
    private val setupId: String,
    private val coreIdentityDisplayName: String,
    private val coreIdentitySpecies: String,
    private val coreIdentityVisualPresetId: String,
    private val session: NativeAuthSessionSnapshot,
    private val idempotencyKey: String?,
    completion: Continuation<NativeRelationshipPetProposalVersion>
): SuspendLambda(2, completion as Continuation<Any?>), Function2<CoroutineScope, Continuation<NativeRelationshipPetProposalVersion>, Any?> {
    private var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        if (label != 0) {
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        result.getOrThrow()
        // The mode is matched after trimming and lowercasing, so " Fuse_Equal " becomes
        // "fuse_equal".
        val mode = formationMode.trim().lowercase()
        require(mode in setOf("inherit_a", "inherit_b", "fuse_equal")) { "Unsupported relationship pet formation mode" }
        val manifestRevision = recoveryManifestRevision?.trim()?.takeIf { it.isNotEmpty() }
        // The choice is only trimmed, not lowercased, so "FRESH_START" fails the check below.
        val choice = recoveryChoice?.trim()?.takeIf { it.isNotEmpty() }
        // The choice is checked only when a manifest revision is present. A null or blank revision
        // skips the check, and the choice is then neither validated nor sent.
        manifestRevision?.let {
            require(choice == "maximum_restore" || choice == "fresh_start") { "Unsupported relationship recovery choice" }
        }
        // Core identity fields are trimmed and sent with no emptiness check.
        return client.parser.parseRelationshipPetProposalVersion(
            client.request(
                path = client.relationshipBffPath("/relationships/binding-setups/${client.encodePathSegment(setupId.trim())}/proposal-versions"),
                method = "POST",
                body = client.jsonObject(
                    "formationMode" to client.jsonString(mode),
                    "coreIdentity" to client.jsonObject(
                        "displayName" to client.jsonString(coreIdentityDisplayName.trim()),
                        "species" to client.jsonString(coreIdentitySpecies.trim()),
                        "visualPresetId" to client.jsonString(coreIdentityVisualPresetId.trim()),
                    ),
                    // Recovery is only sent when a manifest revision is present.
                    "recovery" to manifestRevision?.let {
                        // Given revision " r1 " and choice "maximum_restore", this sends
                        // manifestRevision "r1" and choice "maximum_restore".
                        client.jsonObject(
                            "manifestRevision" to client.jsonString(it),
                            "choice" to choice?.let(client::jsonString),
                        )
                    },
                ),
                accessToken = session.accessToken,
                baseUrl = client.requireRelationshipBffBaseUrl(),
                headers = client.idempotencyHeaders(idempotencyKey),
                tlsAuthorityHost = client.relationshipBffAuthorityHostProvider(),
            ),
        )
    }

    /**
     * Builds a new instance with the same captured arguments and the given completion; the value
     * argument is not used.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = NativeAuthApiClientCreateRelationshipPetProposalVersion2(
            formationMode, recoveryManifestRevision, recoveryChoice, client, setupId,
            coreIdentityDisplayName, coreIdentitySpecies, coreIdentityVisualPresetId,
            session, idempotencyKey, completion as Continuation<NativeRelationshipPetProposalVersion>,
        )
        return continuation
    }

    override fun invoke(p1: CoroutineScope, p2: Continuation<NativeRelationshipPetProposalVersion>): Any? {
        return (create(p1, p2) as NativeAuthApiClientCreateRelationshipPetProposalVersion2).invokeSuspend(Result.success(Unit))
    }
}
